// A player of the in-memory server (stands in for CraftPlayer): what reaches the player is printed under their name.
package host;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public final class HostPlayer implements org.bukkit.entity.Player {
    private final HostServer server;
    private final String name;
    private final UUID id;
    private final Map<String, Boolean> attachments = new ConcurrentHashMap<>();
    private final Map<Statistic, Integer> statistics = new ConcurrentHashMap<>();
    private final EntityScheduler entityScheduler;
    private volatile HostWorld world;
    private volatile Scoreboard scoreboard;
    private volatile boolean online = true;
    private volatile int ping, health = 20, food = 20, level;

    HostPlayer(HostServer server, String name, HostWorld world) {
        this.server = server; this.name = name; this.id = HostServer.offlineId(name);
        this.world = world; this.scoreboard = server.getScoreboardManager().getMainScoreboard();
        this.entityScheduler = server.getScheduler().entity(this);
    }
    void moveTo(HostWorld target) { world = target; }
    void disconnect() { online = false; }

    // ---- settable by the console ----
    public void setPermission(String node, boolean value) { attachments.put(node.toLowerCase(Locale.ROOT), value); }
    public void setOp(boolean value) { server.setOp(name, value); }
    /** One of the values a token reads: ping, health, food, level, or a statistic (playtime in ticks, kills, deaths). */
    public void set(String value, int number) {
        switch (value) {
            case "ping" -> ping = number;
            case "health" -> health = number;
            case "food" -> food = number;
            case "level" -> level = number;
            case "playtime" -> statistics.put(Statistic.PLAY_ONE_MINUTE, number);
            case "kills" -> statistics.put(Statistic.PLAYER_KILLS, number);
            case "deaths" -> statistics.put(Statistic.DEATHS, number);
            default -> throw new IllegalArgumentException("not a value: " + value + " (ping, health, food, level, playtime, kills or deaths)");
        }
    }

    // ---- identity and state ----
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return server.isOp(name); }
    @Override public HostWorld getWorld() { return world; }
    /**
     * Always the same point in the player's current world, unlike CraftPlayer, which returns where
     * the player actually stands.
     */
    @Override public Location getLocation() { return new Location(world, 0.5, 64, 0.5); }
    /** A fresh player's values until the console sets them: nothing on this server hurts, feeds, levels or counts. */
    @Override public int getPing() { return ping; }
    @Override public double getHealth() { return health; }
    @Override public int getFoodLevel() { return food; }
    @Override public int getLevel() { return level; }
    @Override public int getStatistic(Statistic statistic) { return statistics.getOrDefault(statistic, 0); }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard board) { if (board == null) throw new IllegalArgumentException("Scoreboard cannot be null"); scoreboard = board; }
    @Override public EntityScheduler getScheduler() { return entityScheduler; }

    // ---- permissions: plugin.yml defaults, then attachments ----
    @Override public boolean hasPermission(String node) { return server.plugins().permitted(isOp(), attachments, node); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        server.plugins().effective(isOp(), attachments).forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }

    // ---- what reaches the player ----
    @Override public void sendMessage(String message) { server.print(name, "chat: " + message); }
    @Override public void sendMessage(Component message) { sendMessage(HostServer.LEGACY.serialize(message)); }
    @Override public void sendActionBar(String message) { server.print(name, "actionbar: " + message); }
    @Override public void sendActionBar(Component message) { sendActionBar(HostServer.LEGACY.serialize(message)); }
    /**
     * The fade timings are ignored, and a null title or subtitle prints as empty.
     */
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { server.print(name, "title: " + (title == null ? "" : title) + " / " + (subtitle == null ? "" : subtitle)); }
    @Override public void showTitle(Title title) { sendTitle(HostServer.LEGACY.serialize(title.title()), HostServer.LEGACY.serialize(title.subtitle()), 0, 0, 0); }
    /**
     * Only the sound's name is printed; location, volume and pitch are ignored.
     */
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) { server.print(name, "sound: " + sound.name()); }
    /** As CraftBukkit: the channel must be registered outgoing by that plug-in; the message goes to whatever is linked (a proxy). */
    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) throw new IllegalArgumentException("Plugin not registered to send on this channel");
        // Unlike CraftPlayer, which sends only on channels the client has registered, this hands
        // the message to the link whenever the player is online.
        if (online) server.getMessenger().send(this, channel, message.clone());
    }
    /** A message arriving from the proxy on this player's connection: handed to the incoming listeners. */
    public void receivePluginMessage(String channel, byte[] message) { server.getMessenger().receive(this, channel, message); }

    @Override public String toString() { return "HostPlayer{name=" + name + "}"; }
}
