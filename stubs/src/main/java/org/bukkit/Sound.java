// Stand-in for Bukkit's org.bukkit.Sound: the vanilla sounds the plug-ins name, with their registry keys.
package org.bukkit;

public enum Sound implements Keyed {
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_NO("entity.villager.no");

    private final NamespacedKey key;
    Sound(String key) { this.key = NamespacedKey.minecraft(key); }
    @Override public NamespacedKey getKey() { return key; }
}
