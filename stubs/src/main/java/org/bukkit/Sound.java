// Stand-in for Bukkit's org.bukkit.Sound: a few vanilla sounds with their registry keys.
package org.bukkit;

public enum Sound implements Keyed {
    BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete");

    private final NamespacedKey key;
    Sound(String key) { this.key = NamespacedKey.minecraft(key); }
    @Override public NamespacedKey getKey() { return key; }
}
