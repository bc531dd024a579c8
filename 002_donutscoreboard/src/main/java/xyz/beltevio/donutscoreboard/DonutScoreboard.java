package xyz.beltevio.donutscoreboard;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.beltevio.donutscoreboard.command.AdminCommand;
import xyz.beltevio.donutscoreboard.command.ToggleCommand;
import xyz.beltevio.donutscoreboard.common.Animations;
import xyz.beltevio.donutscoreboard.common.Banner;
import xyz.beltevio.donutscoreboard.common.TextFormat;
import xyz.beltevio.donutscoreboard.integration.PapiExpansion;
import xyz.beltevio.donutscoreboard.integration.VaultHook;
import xyz.beltevio.donutscoreboard.libs.bstats.bukkit.Metrics;
import xyz.beltevio.donutscoreboard.manager.BoardManager;
import xyz.beltevio.donutscoreboard.manager.Countdown;
import xyz.beltevio.donutscoreboard.manager.Tokens;
import xyz.beltevio.donutscoreboard.platform.BukkitSchedulerAdapter;
import xyz.beltevio.donutscoreboard.platform.ConfigMigrations;
import xyz.beltevio.donutscoreboard.platform.FoliaSchedulerAdapter;
import xyz.beltevio.donutscoreboard.platform.PacketBoards;
import xyz.beltevio.donutscoreboard.platform.PluginScheduler;
import xyz.beltevio.donutscoreboard.platform.ProxyBridge;
import xyz.beltevio.donutscoreboard.platform.Settings;
import xyz.beltevio.donutscoreboard.platform.Storage;
import xyz.beltevio.donutscoreboard.update.UpdateChecker;

/**
 * Plugin entry point.
 *
 * <p>Keeps each player's scoreboard visibility, checks every tick which boards are
 * due for a refresh and hands them to the {@link BoardManager}. A global
 * countdown is driven through {@link Countdown} once a second.
 */
public final class DonutScoreboard extends JavaPlugin implements Listener {

    /**
     * Ids of players who turned their board off; persisted across restarts.
     */
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    /**
     * Ids of players who turned their board on; this only matters when boards are off by default.
     */
    private final Set<UUID> shown = ConcurrentHashMap.newKeySet();
    /**
     * Tick number at which each player's board is next due.
     */
    private final Map<UUID, Long> nextRefresh = new ConcurrentHashMap<>();
    /**
     * Counts tickBoards calls since enable; all due times are measured against it.
     */
    private final AtomicLong tick = new AtomicLong();

    private Settings.Snapshot settings;
    private Animations animations;
    private Storage storage;
    private String configError;

    private PluginScheduler scheduler;
    private BoardManager boards;
    private Countdown countdown;
    private ProxyBridge proxy;
    private VaultHook vault;
    private boolean papi;
    private Metrics metrics;
    private boolean folia;
    private Command toggleCommand;
    private PapiExpansion expansion;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The shipped file is only copied when none exists, so edits are kept.
        if (!new File(getDataFolder(), "animations.yml").exists()) saveResource("animations.yml", false);
        // Migrations run before Settings.load so the settings are built from the upgraded file.
        migrateConfigs();
        settings = Settings.load(getConfig());
        animations = loadAnimations();
        storage = new Storage(getDataFolder().toPath());
        hidden.addAll(storage.loadToggles());
        shown.addAll(storage.loadShown());

        try {
            // This class exists only on Folia, so its presence selects the Folia scheduler and
            // packet boards.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        } catch (ClassNotFoundException ignored) {
            folia = false;
        }

        PacketBoards.logger(getLogger());
        if (folia && !PacketBoards.supported())
            getLogger().severe("Folia detected but the scoreboard packet bridge is unavailable on this build; "
                    + "scoreboards will not be shown.");

        scheduler = folia ? new FoliaSchedulerAdapter(this) : new BukkitSchedulerAdapter(this);
        boards = new BoardManager(this);
        countdown = new Countdown(this);
        vault = new VaultHook();
        proxy = new ProxyBridge(this);
        proxy.onToggle((id, visible) -> {
            Player online = Bukkit.getPlayer(id);
            // local is false, so a change that came from the proxy is not sent back to it. The
            // change runs on the player's own scheduler thread.
            if (online != null) scheduler.player(online, () -> setVisible(online, visible, false));
        });
        papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        if (papi) {
            expansion = new PapiExpansion(this);
            expansion.register();
        }

        PluginCommand command = getCommand("donutscoreboard");
        AdminCommand admin = new AdminCommand(this);
        if (command != null) {
            command.setExecutor(admin);
            command.setTabCompleter(admin);
        }
        PluginCommand sb = getCommand("sb");
        if (sb != null) {
            sb.setExecutor((sender, cmd, label, args) -> ToggleCommand.handle(this, sender, args));
            // Tab completion offers both argument words whatever has been typed.
            sb.setTabCompleter((sender, cmd, alias, args) -> List.of(settings.argEnable(), settings.argDisable()));
        }
        registerToggleCommand();

        Bukkit.getPluginManager().registerEvents(this, this);
        metrics = new Metrics(this, 32957);

        // Boards are checked every tick; the countdown ticks once a second.
        scheduler.globalTimer(this::tickBoards, 1L);
        // 20 ticks is one second at the normal tick rate.
        scheduler.globalTimer(() -> countdown.tick(), 20L);

        // Players already online at enable time would otherwise get no join event and no board.
        for (Player player : Bukkit.getOnlinePlayers()) join(player);
        printBanner();
        UpdateChecker.checkAsync(this);
    }

    @Override
    public void onDisable() {
        // Announce shutdown before anything else is torn down.
        Bukkit.getConsoleSender().sendMessage("§bDonutScoreboard §7v" + getDescription().getVersion()
                + " §7disabled. §aCatch you later, fantastic!");
        // Boards are reset at once: a disabled plug-in can no longer schedule the deferred reset
        // that boards.clear() would queue.
        if (boards != null) for (Player player : Bukkit.getOnlinePlayers()) boards.remove(player);
        if (scheduler != null) scheduler.cancel();
        HandlerList.unregisterAll(this);
        if (proxy != null) proxy.close();
        if (expansion != null) expansion.unregister();
        unregisterToggleCommand();
        if (storage != null) {
            storage.saveToggles(hidden);
            storage.saveShown(shown);
            // The countdown's remaining time is stored so it can carry over a restart.
            if (countdown != null) storage.saveKeyall(countdown.remaining());
            storage.close();
        }
        if (metrics != null) metrics.shutdown();
        hidden.clear();
        shown.clear();
        nextRefresh.clear();
    }

    /** Per-tick scheduler callback. Refreshes every online player once their board is due. */
    private void tickBoards() {
        long now = tick.incrementAndGet();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // Skip players whose board is not due yet (staggers work across ticks).
            long next = nextRefresh.getOrDefault(id, now);
            if (now < next) continue;
            // The slot is reserved before the refresh is queued, so later ticks skip this player
            // while the queued task waits on the player's thread and the same board is not queued
            // twice.
            nextRefresh.put(id, now + boards.interval(id));
            scheduler.player(player, () -> {
                boards.refresh(player);
                // The next due tick is counted again from the tick on which the refresh actually
                // ran, so a delayed task does not shorten the following interval.
                nextRefresh.put(id, tick.get() + boards.interval(id));
            });
        }
    }

    private void join(Player player) {
        UUID id = player.getUniqueId();
        // The first refresh waits joinDelayTicks after join.
        nextRefresh.put(id, tick.get() + settings.joinDelayTicks());
        proxy.query(player);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) { join(event.getPlayer()); }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        boards.forget(id);
        // Dropped so the map holds only online players; the next join sets a fresh entry.
        nextRefresh.remove(id);
        proxy.remove(id);
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent event) {
        // Due at once, so the board is redrawn on the next tick in the new world.
        nextRefresh.put(event.getPlayer().getUniqueId(), tick.get());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Respawn uses the same delay as joining.
        nextRefresh.put(event.getPlayer().getUniqueId(), tick.get() + settings.joinDelayTicks());
    }

    /** Updates and stores a player's visibility; a local change is also sent to the proxy. */
    public void setVisible(Player player, boolean visible, boolean local) {
        UUID id = player.getUniqueId();
        if (visible) {
            hidden.remove(id);
            shown.add(id);
        } else {
            hidden.add(id);
            shown.remove(id);
        }
        // Both sets are written on every toggle, so the stored state matches memory right away.
        storage.saveToggles(hidden);
        storage.saveShown(shown);
        scheduler.player(player, () -> boards.refresh(player));
        if (local) proxy.state(player, visible);
    }

    /**
     * Hidden after an opt-out or, with boards off by default, unless the id is in the persisted
     * shown set from an earlier opt-in. The default itself is never stored as a choice.
     */
    public boolean isHidden(UUID id) { return hidden.contains(id) || !settings.defaultOn() && !shown.contains(id); }

    public Tokens tokens(Player player) { return new Tokens(this, player, settings); }

    public Settings.Snapshot settings() { return settings; }

    public Animations animations() { return animations; }

    public Storage storage() { return storage; }

    public PluginScheduler scheduler() { return scheduler; }

    public BoardManager boards() { return boards; }

    public Countdown countdown() { return countdown; }

    public ProxyBridge proxy() { return proxy; }

    public VaultHook vault() { return vault; }

    public boolean papi() { return papi; }

    public boolean folia() { return folia; }

    public long tick() { return tick.get(); }

    /**
     * Reloads configuration and animations from the YAML files.
     *
     * <p>Recomputes {@link #settings()} and {@link #animations()} and forces a
     * re-render. A failure while loading is recorded in {@link #configError()}
     * and the previous settings stay in use.
     */
    public void reload() {
        reloadConfig();
        migrateConfigs();
        try {
            // Settings and animations are both parsed before either field is replaced, so a parse
            // failure keeps the previous pair together.
            Settings.Snapshot next = Settings.load(getConfig());
            Animations nextAnimations = loadAnimations();
            settings = next;
            animations = nextAnimations;
            configError = null;
            countdown.reloadDuration();
            boards.clear();
            // Boards are cleared and every online player is due now, so the new settings show on
            // the next tick.
            for (Player player : Bukkit.getOnlinePlayers()) nextRefresh.put(player.getUniqueId(), tick.get());
        } catch (RuntimeException fault) {
            // Some exceptions carry a null or blank message; the exception's own string is used
            // instead so configError is never blank after a failure.
            configError = fault.getMessage() == null || fault.getMessage().isBlank()
                    ? fault.toString() : fault.getMessage();
        }
    }

    public String configError() { return configError; }

    /** Re-reads toggles.dat, shown.dat and keyall.dat, so imported values replace the ones in memory. */
    public void reloadData() {
        hidden.clear();
        hidden.addAll(storage.loadToggles());
        shown.clear();
        shown.addAll(storage.loadShown());
        // A new countdown applies the same start rule to the stored value as at enable.
        countdown = new Countdown(this);
    }

    /** Detects the server software from the version string. */
    private static String serverName() {
        String version = Bukkit.getVersion();
        // The first match wins, so this order decides which name is reported when the version
        // string contains more than one.
        for (String name : new String[] { "Purpur", "Pufferfish", "Folia", "Paper", "Spigot", "Leaf", "Mohist", "Arclight" })
            if (version.contains(name)) return name;
        return Bukkit.getName();
    }

    private void printBanner() {
        if (!getConfig().getBoolean("startup-banner", true)) {
            getLogger().info("DonutScoreboard " + getDescription().getVersion() + " enabled on " + Bukkit.getName());
            return;
        }
        List<String> hooks = new ArrayList<>();
        if (papi) hooks.add("PlaceholderAPI");
        if (vault().available()) hooks.add("Vault");
        // For example, "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4" and Java "21.0.2+13" becomes
        // "21.0.2".
        String platform = serverName() + " " + Bukkit.getBukkitVersion().split("-")[0]
                + " / Java " + System.getProperty("java.version").split("\\+")[0];
        String config = "v" + configVersion() + " | " + settings.boards().size() + " scoreboard(s)";
        Banner.Info info = new Banner.Info(
                getDescription().getName(),
                getDescription().getVersion(),
                String.join(", ", getDescription().getAuthors()),
                platform,
                boards.packetMode() ? "Folia packets" : "Bukkit scoreboard API",
                getFile().getName(),
                config,
                hooks.isEmpty() ? "none" : String.join(", ", hooks),
                getDescription().getWebsite());
        try {
            for (String line : Banner.render(info)) Bukkit.getConsoleSender().sendMessage(line);
        } catch (RuntimeException blocked) {
            // Fall back to a single line if the banner cannot be rendered
            getLogger().info("DonutScoreboard " + getDescription().getVersion() + " enabled");
        }
    }

    /** Runs the config migrations for config.yml and animations.yml. */
    private void migrateConfigs() {
        try {
            ConfigMigrations.Result result = ConfigMigrations.run(
                    getDataFolder(), "config.yml", getConfig(), getResource("config.yml"), getLogger());
            // Reload so the migrated config is the one in use
            if (result.changed()) reloadConfig();
            File file = new File(getDataFolder(), "animations.yml");
            // animations.yml is migrated only if it exists. It needs no reload because
            // loadAnimations reads the file fresh each time.
            if (file.isFile())
                ConfigMigrations.run(getDataFolder(), "animations.yml",
                        YamlConfiguration.loadConfiguration(file), getResource("animations.yml"), getLogger());
        } catch (RuntimeException fault) {
            // A migration failure must not block startup
            getLogger().warning("Could not migrate configuration: " + fault.getMessage()
                    + " - continuing with the current file.");
        }
    }

    /** The config schema version, shown by the enable banner. */
    public String configVersion() { return getConfig().getString("config-version", "2.0"); }

    private Animations loadAnimations() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "animations.yml"));
        ConfigurationSection root = yaml.getConfigurationSection("animations");
        Map<String, Animations.Animation> map = new LinkedHashMap<>();
        if (root != null) {
            for (String name : root.getKeys(false)) {
                ConfigurationSection sec = root.getConfigurationSection(name);
                if (sec == null) continue;
                List<String> frames = sec.getStringList("frames");
                // Sections without frames are skipped. The interval defaults to 10 when unset, and
                // LinkedHashMap keeps the order of the file.
                if (!frames.isEmpty()) map.put(name, new Animations.Animation(sec.getLong("interval", 10), frames));
            }
        }
        return new Animations(map);
    }

    /** Sends a formatted message to any command sender. */
    public void message(CommandSender sender, String text) {
        sender.sendMessage(TextFormat.legacy(text));
    }

    /** Plays a {@link Settings.Feedback} on a player: chat, action bar, title and sound. */
    public void feedback(Player player, Settings.Feedback feedback) {
        if (feedback.chat() && !feedback.chatMessage().isEmpty())
            player.sendMessage(TextFormat.legacy(feedback.chatMessage()));
        if (feedback.actionbar() && !feedback.actionbarMessage().isEmpty())
            actionBar(player, TextFormat.legacy(feedback.actionbarMessage()));
        if (feedback.title())
            player.sendTitle(TextFormat.legacy(feedback.titleMessage()),
                    TextFormat.legacy(feedback.subtitleMessage()),
                    feedback.fadeIn(), feedback.stay(), feedback.fadeOut());
        if (feedback.sound() && !feedback.soundName().isEmpty()) {
            Sound sound = resolveSound(feedback.soundName());
            if (sound != null) player.playSound(player.getLocation(), sound, 1f, 1f);
        }
    }

    private static final Map<String, Sound> SOUND_CACHE = new ConcurrentHashMap<>();

    /**
     * Resolves a sound from a config string such as {@code "entity.player.levelup"}.
     *
     * <p>Accepts both the Bukkit key path and the constant name, tolerant of
     * {@code minecraft:} prefixes and case.
     */
    private static Sound resolveSound(String raw) {
        String name = raw.trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) return null;
        Sound cached = SOUND_CACHE.get(name);
        if (cached != null) return cached;
        Sound found = null;
        try {
            // A bare key gets the minecraft namespace: "entity.player.levelup" becomes
            // "minecraft:entity.player.levelup".
            NamespacedKey key = NamespacedKey.fromString(name.contains(":") ? name : "minecraft:" + name);
            if (key != null) found = Registry.SOUNDS.get(key);
            if (found == null) {
                // Constant-style names are matched too: "entity_player_levelup" becomes
                // "entity.player.levelup".
                String dotted = name.replace('_', '.');
                for (Sound sound : Registry.SOUNDS) {
                    String id = sound.getKey().getKey();
                    // The last test covers ids that contain underscores. "block_note_block_harp"
                    // only matches "block.note_block.harp" once that id's dots become underscores.
                    if (id.equals(name) || id.equals(dotted) || id.replace('.', '_').equals(name)) { found = sound; break; }
                }
            }
        } catch (Exception ignored) { }
        // Only hits are cached; a name that never resolves is looked up again on every call.
        if (found != null) SOUND_CACHE.put(name, found);
        return found;
    }

    /**
     * Sends a message to a player's action bar, version-tolerantly.
     *
     * <p>Prefers the {@code Player.sendActionBar(String)} API (Paper). Older Spigot
     * servers fall back to the {@code Player.Spigot#sendMessage(ChatMessageType,
     * BaseComponent[])} call. Both are resolved reflectively at runtime.
     */
    private static void actionBar(Player player, String legacy) {
        try {
            // If this method is absent, the exception sends control to the Spigot fallback below.
            Player.class.getMethod("sendActionBar", String.class).invoke(player, legacy);
            return;
        } catch (Exception ignored) { }
        try {
            Class<?> spigotApi = Class.forName("org.bukkit.entity.Player$Spigot");
            Object spigot = Player.class.getMethod("spigot").invoke(player);
            Class<?> type = Class.forName("net.md_5.bungee.api.ChatMessageType");
            Object slot = Enum.valueOf(type.asSubclass(Enum.class), "ACTION_BAR");
            Class<?> text = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> base = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Object components = text.getMethod("fromLegacyText", String.class).invoke(null, legacy);
            // The parameter type is BaseComponent[], built through an empty array because the
            // class is only known at runtime; the array from fromLegacyText is passed as one
            // argument.
            spigotApi.getMethod("sendMessage", type, Array.newInstance(base, 0).getClass())
                    .invoke(spigot, slot, components);
        } catch (Exception ignored) { }
    }

    /** Registers the configured toggle command when it needs registering. */
    private void registerToggleCommand() {
        // "sb" is already bound through the plugin command at startup, so it is not registered a
        // second time.
        if (!settings.toggleCommandEnabled() || settings.toggleCommand().equals("sb")) return;
        try {
            // If the command map cannot be obtained, nothing is registered and toggleCommand stays
            // null, so unregistering does nothing.
            CommandMap map = Bukkit.getCommandMap();
            toggleCommand = new Command(settings.toggleCommand()) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    return ToggleCommand.handle(DonutScoreboard.this, sender, args);
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                    return List.of(DonutScoreboard.this.settings.argEnable(),
                            DonutScoreboard.this.settings.argDisable());
                }
            };
            toggleCommand.setPermission(settings.togglePermission());
            map.register("donutscoreboard", toggleCommand);
        } catch (Throwable ignored) { }
    }

    /** Removes the toggle command registered in {@link #registerToggleCommand()}. */
    private void unregisterToggleCommand() {
        if (toggleCommand == null) return;
        try {
            toggleCommand.unregister(Bukkit.getCommandMap());
        } catch (Throwable ignored) { }
        // Cleared so a second call does nothing.
        toggleCommand = null;
    }
}
