/*
 * Plugin main class. onEnable creates the managers, checks and loads the config, toggles, world
 * and group configs and animations, restores and starts the keyall countdown, and then registers
 * listeners, the toggle command, the PlaceholderAPI expansion, metrics and the update checker.
 * onDisable reverses this: it cancels tasks, saves the countdown and toggles, and gives players
 * with a plugin board the main scoreboard back. Settings live in volatile fields that
 * SettingsManager writes through the setters. The per-player maps and sets are shared live through
 * the getters, so every manager reads and changes the same state. Each online player with a board
 * has one refresh timer in playerTasks, and counters collect timings and events for
 * MetricsManager.
 */
package xyz.beltevio.donutscoreboard;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;

import xyz.beltevio.donutscoreboard.Commands.MainCommand;
import xyz.beltevio.donutscoreboard.Commands.TabCompleter;
import xyz.beltevio.donutscoreboard.Commands.ToggleCommand;
import xyz.beltevio.donutscoreboard.Integrations.MetricsManager;
import xyz.beltevio.donutscoreboard.Integrations.PapiExpansion;
import xyz.beltevio.donutscoreboard.Listeners.PlayerJoinListener;
import xyz.beltevio.donutscoreboard.Listeners.PlayerQuitListener;
import xyz.beltevio.donutscoreboard.Listeners.PlayerRespawnListener;
import xyz.beltevio.donutscoreboard.Listeners.PlayerWorldChangeListener;
import xyz.beltevio.donutscoreboard.Managers.AnimationManager;
import xyz.beltevio.donutscoreboard.Managers.AutoWorldManager;
import xyz.beltevio.donutscoreboard.Managers.CountdownManager;
import xyz.beltevio.donutscoreboard.Managers.GroupConfigLoader;
import xyz.beltevio.donutscoreboard.Managers.LineEntry;
import xyz.beltevio.donutscoreboard.Managers.ScoreboardManager;
import xyz.beltevio.donutscoreboard.Managers.SettingsManager;
import xyz.beltevio.donutscoreboard.Managers.TokenManager;
import xyz.beltevio.donutscoreboard.Managers.WorldConfigLoader;
import xyz.beltevio.donutscoreboard.Utils.ColorUtil;
import xyz.beltevio.donutscoreboard.Utils.UpdateChecker;

/**
 * Plugin entry point. Creates the managers, holds the settings they read and the per-player state
 * they share, and offers scheduling, feedback and file helpers.
 */
public class DonutScoreboard extends JavaPlugin {

    /** Already colourised: callers prepend it to text that has been through colorizeStatic. */
    public static final String PREFIX = "§b§lDonutScoreboard §8» §7";

    /**
     * Matches "&#" and exactly six hex digits; group 1 is the digits.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final int BSTATS_ID = 32957;

    /**
     * Chooses which sound sendFeedback plays when the sender is a player.
     */
    public enum SoundType { SUCCESS, ERROR, NOTE }

    // ---------------------------------------------------------------
    // Managers
    // ---------------------------------------------------------------

    private SettingsManager settingsManager;
    private AutoWorldManager autoWorldManager;
    private WorldConfigLoader worldConfigLoader;
    private GroupConfigLoader groupConfigLoader;
    private AnimationManager animationManager;
    private TokenManager tokenManager;
    private CountdownManager countdownManager;
    private ScoreboardManager scoreboardManager;
    private MainCommand mainCommand;
    private TabCompleter tabCompleter;
    private MetricsManager metricsManager;
    private UpdateChecker updateChecker;
    /**
     * Handle of the repeating keyall task, kept so onDisable can cancel it before the countdown is
     * saved.
     */
    private BukkitTask countdownTask;

    // ---------------------------------------------------------------
    // Settings (written by SettingsManager.loadSettings)
    // ---------------------------------------------------------------

    private volatile boolean pluginEnabledFlag = true;
    /**
     * In ticks; also the upper bound of normalizeRefreshInterval.
     */
    private volatile long updateInterval = 20L;
    private volatile long joinDelay = 2L;
    /**
     * Full keyall length in seconds, which the countdown goes back to when it fires.
     */
    private volatile int keyallDuration = 3600;
    /**
     * Seconds left in the running countdown; setKeyallCountdown writes it to keyall.dat.
     */
    private volatile int keyallCountdown = 3600;
    /**
     * Null until set; safeWriteFile skips a null file.
     */
    private File keyallFile;
    private File toggleFile;
    private volatile boolean keyallExecuteEnabled;
    /**
     * The list fields are replaced as a whole through their setters rather than edited in place,
     * so a reader sees either the old list or the new one.
     */
    private volatile List<String> keyallExecuteCommands = Collections.emptyList();
    private volatile boolean keyallNotifyActionbar;
    private volatile String keyallNotifyActionbarMsg = "";
    private volatile boolean keyallNotifyTitle;
    private volatile String keyallNotifyTitleMsg = "";
    private volatile String keyallNotifySubtitleMsg = "";
    private volatile int keyallNotifyFadeIn = 10;
    private volatile int keyallNotifyStay = 60;
    private volatile int keyallNotifyFadeOut = 10;
    private volatile boolean keyallNotifySound;
    private volatile String keyallNotifySoundName = "ENTITY_PLAYER_LEVELUP";
    private volatile String commandAlias = "sb";
    private volatile String toggleArgEnable = "enable";
    private volatile String toggleArgDisable = "disable";
    private volatile String toggleFormatOn = "&a&lON";
    private volatile String toggleFormatOff = "&c&lOFF";
    private volatile boolean adaptiveRefreshEnabled = true;
    private volatile long adaptiveMinimumIntervalTicks = 1L;
    private volatile long slowRefreshWarningMs = 25L;
    private volatile boolean scoreboardConflictAutoReapply = true;
    private volatile Map<String, Long> adaptivePlaceholderIntervals = Collections.emptyMap();
    /**
     * The parsed board lines and conditions, replaced as a whole on each load.
     */
    private volatile List<LineEntry> cachedLines = Collections.emptyList();
    private volatile Map<Integer, String> cachedConditions = Collections.emptyMap();
    private volatile String serverVersion = "";
    /**
     * Set only in onEnable, and only when PlaceholderAPI is installed.
     */
    private volatile boolean papiEnabled;

    // ---------------------------------------------------------------
    // Per-player state (read off-thread by PlaceholderAPI and bStats)
    // ---------------------------------------------------------------

    private final Set<UUID> hiddenPlayers = ConcurrentHashMap.newKeySet();
    private final Set<String> disabledWorlds = ConcurrentHashMap.newKeySet();
    /**
     * A key here means the player has a board from this plugin; isVisible and onDisable depend on
     * that.
     */
    private final Map<UUID, Scoreboard> playerBoards = new ConcurrentHashMap<>();
    private final Map<UUID, String[]> lineCache = new ConcurrentHashMap<>();
    /**
     * The period of each player's running timer, as chosen by schedulePlayerUpdater.
     */
    private final Map<UUID, Long> playerEffectiveIntervals = new ConcurrentHashMap<>();
    /**
     * At most one timer per player, since schedulePlayerUpdater cancels the old one first.
     */
    private final Map<UUID, BukkitTask> playerTasks = new ConcurrentHashMap<>();
    /**
     * One entry per sidebar row, 15 in all.
     */
    private final String[] slotEntries = new String[15];
    private final Map<UUID, String> playerTitleOverrides = new ConcurrentHashMap<>();
    private final Map<String, String> worldTitleOverrides = new ConcurrentHashMap<>();
    /**
     * Null while there is no global title override.
     */
    private volatile String globalTitleOverride;
    /**
     * Line overrides at three scopes: global here, then per world name and per player UUID below.
     * The inner maps are concurrent too, so commands can edit them while refreshes read them.
     */
    private final ConcurrentHashMap<Integer, String> globalLineOverrides = new ConcurrentHashMap<>();
    private final Map<String, ConcurrentHashMap<Integer, String>> worldLineOverrides = new ConcurrentHashMap<>();
    private final Map<UUID, ConcurrentHashMap<Integer, String>> playerLineOverrides = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------
    // Counters (read by MetricsManager)
    // ---------------------------------------------------------------

    private final LongAdder boardBuilds = new LongAdder();
    /**
     * Count and total nanoseconds give the average; the max is kept separately.
     */
    private final LongAdder refreshCount = new LongAdder();
    private final LongAdder refreshNanos = new LongAdder();
    private final AtomicLong maxRefreshNanos = new AtomicLong();
    private final LongAdder slowRefreshes = new LongAdder();
    private final LongAdder scoreboardConflicts = new LongAdder();
    private final LongAdder duplicateLineWarnings = new LongAdder();
    private final LongAdder keyallFires = new LongAdder();
    private final LongAdder worldChanges = new LongAdder();
    private final LongAdder hideToggles = new LongAdder();
    private final LongAdder showToggles = new LongAdder();

    /**
     * For example, row 10 gets "§a§r" and row 14 "§e§r": a colour code followed by a reset, so the
     * entries differ but show no text.
     */
    public DonutScoreboard() {
        // One invisible, distinct entry per sidebar row: "§0§r" to "§e§r".
        for (int i = 0; i < slotEntries.length; i++) slotEntries[i] = "§" + Integer.toHexString(i) + "§r";
    }

    // ---------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------

    @Override
    public void onEnable() {
        // Copies the bundled config.yml only when none exists, so a user's file is left as it is.
        saveDefaultConfig();
        // Every manager exists before the first loadSettings, which refreshes boards through the
        // scoreboard and auto-world managers.
        settingsManager = new SettingsManager(this);
        autoWorldManager = new AutoWorldManager(this);
        worldConfigLoader = new WorldConfigLoader(this);
        groupConfigLoader = new GroupConfigLoader(this);
        animationManager = new AnimationManager(this);
        tokenManager = new TokenManager(this);
        countdownManager = new CountdownManager(this);
        scoreboardManager = new ScoreboardManager(this);
        mainCommand = new MainCommand(this);
        tabCompleter = new TabCompleter(this);

        // The server version is detected before the config is checked and loaded.
        settingsManager.detectServerVersion();
        // Null means the config passed the checks; an error is only logged and enabling goes on.
        String configError = settingsManager.validateConfig();
        if (configError != null) getLogger().warning("Config error: " + configError);
        // Toggles are loaded before the settings, so the boards that loadSettings schedules leave
        // out hidden players.
        settingsManager.loadToggles();
        // Also schedules boards for players already online (not hidden), built a tick later once
        // everything below is loaded.
        settingsManager.loadSettings();
        // World, group and animation files load after the main settings, and the animation ticker
        // starts only once animations are loaded.
        worldConfigLoader.load();
        groupConfigLoader.load();
        animationManager.load();
        animationManager.startTicker();
        // The countdown reads the duration, so it loads after the settings.
        countdownManager.loadKeyallCountdown();
        // The handle is kept so onDisable can cancel the countdown.
        countdownTask = countdownManager.startCountdown();

        PluginManager pm = getServer().getPluginManager();
        // Listeners are registered after all state is loaded, so the first event already sees
        // settings and toggles.
        pm.registerEvents(new PlayerJoinListener(this), this);
        pm.registerEvents(new PlayerQuitListener(this), this);
        pm.registerEvents(new PlayerRespawnListener(this), this);
        pm.registerEvents(new PlayerWorldChangeListener(this), this);
        // Registered once under the configured name; the command checks toggle.command-enabled
        // each time it runs.
        new ToggleCommand(this).register(commandAlias);
        if (pm.getPlugin("PlaceholderAPI") != null) {
            // Stays false when PlaceholderAPI is absent at enable.
            papiEnabled = true;
            new PapiExpansion(this).register();
        }
        metricsManager = new MetricsManager(this, BSTATS_ID);
        updateChecker = new UpdateChecker(this);
    }

    @Override
    public void onDisable() {
        // Cancelled first so the countdown can no longer change after it is saved.
        if (countdownTask != null) countdownTask.cancel();
        // The null checks cover a disable that follows an onEnable that failed before these
        // managers were created.
        if (countdownManager != null) countdownManager.saveKeyallCountdown();
        if (settingsManager != null) settingsManager.saveToggles();
        if (animationManager != null) animationManager.stopTicker();
        // Every refresh timer stops before the boards are reset, so none can rebuild a board
        // afterwards.
        for (BukkitTask task : playerTasks.values()) task.cancel();
        playerTasks.clear();
        // Nothing can be scheduled once disabled, so the main scoreboard is set directly.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // remove gives non-null only for players with a plugin board; other players keep the
            // scoreboard they have.
            if (playerBoards.remove(p.getUniqueId()) != null) p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
        // Also drops entries for players who are no longer online.
        playerBoards.clear();
        lineCache.clear();
        playerEffectiveIntervals.clear();
        if (metricsManager != null) metricsManager.getMetrics().shutdown();
    }

    /** /donutscoreboard is handed to MainCommand, which sends its own usage and errors. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Always true, so Bukkit never prints the command's usage line; MainCommand sends its own.
        mainCommand.handle(sender, args);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return tabCompleter.complete(sender, args);
    }

    // ---------------------------------------------------------------
    // Colours and feedback
    // ---------------------------------------------------------------

    /**
     * MiniMessage tags first (MiniMessage refuses § codes), then "&#RRGGBB" to "§x§R§R§G§G§B§B",
     * then "&" codes to "§". Null gives "".
     */
    public static String colorizeStatic(String text) {
        if (text == null) return "";
        // MiniMessage tags are resolved before any § code exists in the text.
        String s = ColorUtil.resolveMiniMessage(text);
        Matcher m = HEX_PATTERN.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // For example "&#FF8800" becomes "§x§F§F§8§8§0§0".
            StringBuilder hex = new StringBuilder("§x");
            for (char c : m.group(1).toCharArray()) hex.append('§').append(c);
            // quoteReplacement makes appendReplacement take the built text literally.
            m.appendReplacement(sb, Matcher.quoteReplacement(hex.toString()));
        }
        // Copies the text after the last match.
        m.appendTail(sb);
        // Runs last; by now every "&#" colour has already become § codes.
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    public void sendFeedback(CommandSender sender, String message, SoundType type) {
        // Only the message is colourised; PREFIX already holds § codes.
        sender.sendMessage(PREFIX + colorizeStatic(message));
        // The console gets the text only; sounds need a player.
        if (!(sender instanceof Player)) return;
        switch (type) {
            case SUCCESS -> playSound((Player) sender, "ENTITY_EXPERIENCE_ORB_PICKUP");
            case ERROR -> playSound((Player) sender, "ENTITY_VILLAGER_NO");
            case NOTE -> playSound((Player) sender, "BLOCK_NOTE_BLOCK_PLING");
        }
    }

    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    /** Paper's sendActionBar(String), else Spigot's chat API; both looked up at run time. */
    public void sendActionBar(Player player, String text) {
        try {
            // On servers without this method getMethod throws, and the Spigot path below is tried.
            Player.class.getMethod("sendActionBar", String.class).invoke(player, text);
        } catch (Exception e) {
            try {
                // All classes are resolved by name, so this code does not link against the
                // BungeeCord chat classes.
                Class<?> spigot = Class.forName("org.bukkit.entity.Player$Spigot");
                Class<?> type = Class.forName("net.md_5.bungee.api.ChatMessageType");
                Object components = Class.forName("net.md_5.bungee.api.chat.TextComponent")
                        .getMethod("fromLegacyText", String.class).invoke(null, text);
                // components is a BaseComponent array, so its class matches the varargs
                // sendMessage(ChatMessageType, BaseComponent...).
                spigot.getMethod("sendMessage", type, components.getClass())
                        .invoke(Player.class.getMethod("spigot").invoke(player), type.getField("ACTION_BAR").get(null), components);
            } catch (Exception ignored) {}
        }
    }

    /** Enum-style names such as "ENTITY_PLAYER_LEVELUP"; unknown names are ignored. */
    @SuppressWarnings("deprecation")
    public void playSound(Player player, String name) {
        // Trimmed and uppercased, so " entity_player_levelup " works too; an unknown name makes
        // valueOf throw, which is caught. Volume and pitch are both 1.
        try { player.playSound(player.getLocation(), Sound.valueOf(name.trim().toUpperCase()), 1f, 1f); }
        catch (Exception ignored) {}
    }

    // ---------------------------------------------------------------
    // Scheduling
    // ---------------------------------------------------------------

    /** Runs on the main thread after the delay; ignored once the plugin is disabled. */
    public void scheduleMain(Runnable task, long delayTicks) {
        // Bukkit refuses tasks from a disabled plugin, so the task is dropped instead.
        if (!isEnabled()) return;
        Bukkit.getScheduler().runTaskLater(this, task, delayTicks);
    }

    /** (Re)starts the player's refresh task at their current effective interval. */
    public void schedulePlayerUpdater(Player player) {
        UUID id = player.getUniqueId();
        // Cancelled first so a player never runs two timers.
        cancelAndRemoveTask(id);
        // Checked after the cancel, so a call while disabling still removes the old timer.
        if (!isEnabled()) return;
        // Recorded before scheduling so getLowestActiveInterval sees it at once.
        long period = scoreboardManager.getEffectiveRefreshInterval(player);
        playerEffectiveIntervals.put(id, period);
        // The period is also the first delay, so the first refresh comes one period later, not at
        // once.
        playerTasks.put(id, Bukkit.getScheduler().runTaskTimer(this, () -> scoreboardManager.refreshBoard(player), period, period));
    }

    public void cancelAndRemoveTask(UUID id) {
        // A missing task is fine: nothing is cancelled.
        BukkitTask task = playerTasks.remove(id);
        if (task != null) task.cancel();
    }

    /** Clamped into [adaptive minimum, update interval], never below 1; the upper bound wins. */
    public long normalizeRefreshInterval(long interval) {
        // Example with minimum 5 and update interval 20: 3 gives 5, 12 gives 12, 40 gives 20. With
        // minimum 30, anything gives 20.
        return Math.max(1L, Math.min(Math.max(interval, adaptiveMinimumIntervalTicks), updateInterval));
    }

    public long getLowestActiveInterval() {
        // 0 when no player has a timer; otherwise the smallest period, e.g. {20, 5, 10} gives 5.
        long lowest = 0L;
        for (long v : playerEffectiveIntervals.values()) if (lowest == 0L || v < lowest) lowest = v;
        return lowest;
    }

    // ---------------------------------------------------------------
    // Visibility
    // ---------------------------------------------------------------

    public boolean isVisible(Player player) {
        // A player counts as visible only when not hidden and holding a plugin board.
        return !hiddenPlayers.contains(player.getUniqueId()) && playerBoards.containsKey(player.getUniqueId());
    }

    public void hideScoreboard(Player player) {
        // Marked hidden before the board is removed, and the toggles are saved at once.
        hiddenPlayers.add(player.getUniqueId());
        scoreboardManager.removeBoard(player);
        settingsManager.saveToggles();
        hideToggles.increment();
    }

    public void showScoreboard(Player player) {
        // The removal is saved even when the board cannot be shown yet.
        hiddenPlayers.remove(player.getUniqueId());
        settingsManager.saveToggles();
        // The board is built only if the world is not disabled or auto-disabled and the player may
        // view it.
        if (!settingsManager.isWorldDisabled(player.getWorld()) && !autoWorldManager.isAutoDisabled(player.getWorld())
                && settingsManager.canView(player)) {
            // Built a tick later on the main thread, and the refresh timer is started only after
            // the build.
            scheduleMain(() -> { scoreboardManager.buildBoard(player); schedulePlayerUpdater(player); }, 1L);
        }
        // Counted even when no board was built.
        showToggles.increment();
    }

    // ---------------------------------------------------------------
    // Keyall
    // ---------------------------------------------------------------

    public String getKeyallFormatted() {
        // The remaining seconds as text, e.g. 90 gives "1m 30s".
        return countdownManager.formatTime(keyallCountdown);
    }

    /** Fires now, as the countdown does at zero: back to the full duration, saved, then fired. */
    public void triggerKeyallNow() {
        // The reset is saved first, so keyall.dat already holds the full duration when the fire
        // runs.
        setKeyallCountdown(keyallDuration);
        countdownManager.fireKeyallZero();
    }

    /** Saved to config.yml so a reload keeps it. */
    public void setKeyallDuration(int seconds) {
        // The running countdown is left as it is; it picks up the new duration when it next
        // resets.
        keyallDuration = seconds;
        getConfig().set("keyall-duration", seconds);
        saveConfig();
    }

    /** Saved to keyall.dat so a restart keeps it. */
    public void setKeyallCountdown(int seconds) {
        keyallCountdown = seconds;
        // Saved at once, so a crash does not lose the new value.
        countdownManager.saveKeyallCountdown();
    }

    // ---------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------

    /** Writes a .tmp sibling and moves it over the target. A null file is skipped. */
    public synchronized void safeWriteFile(File file, String content) {
        // synchronized so two writes never share the same .tmp file.
        if (file == null) return;
        try {
            // getAbsoluteFile gives a bare file name a parent, so getParentFile is not null.
            file.getAbsoluteFile().getParentFile().mkdirs();
            File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
            Files.writeString(tmp.toPath(), content, StandardCharsets.UTF_8);
            // ATOMIC_MOVE replaces the target in one step; where the file system cannot do that,
            // the move throws and the warning below is logged.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // On failure the old file is left where it was.
            getLogger().warning("Failed to save " + file.getName() + ": " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------
    // Counters
    // ---------------------------------------------------------------

    public void recordBoardBuild() { boardBuilds.increment(); }
    public void recordRefresh(long nanos, boolean slow) {
        refreshCount.increment();
        refreshNanos.add(nanos);
        // accumulateAndGet keeps the largest duration without a lock.
        maxRefreshNanos.accumulateAndGet(nanos, Math::max);
        if (slow) slowRefreshes.increment();
    }
    public void recordScoreboardConflict() { scoreboardConflicts.increment(); }
    public void recordDuplicateLineWarning() { duplicateLineWarnings.increment(); }
    public void recordKeyallFire() { keyallFires.increment(); }
    public void recordWorldChange() { worldChanges.increment(); }

    public long getTotalBoardBuilds() { return boardBuilds.sum(); }
    public double getAverageRefreshTimeMs() {
        long count = refreshCount.sum();
        // Example: 3 refreshes taking 6,000,000 ns in total give 2.0 ms. With no refreshes it
        // returns 0.0 rather than dividing by zero.
        return count == 0 ? 0.0 : refreshNanos.sum() / (double) count / 1_000_000.0;
    }
    /**
     * Nanoseconds to milliseconds.
     */
    public double getMaxRefreshTimeMs() { return maxRefreshNanos.get() / 1_000_000.0; }
    public long getSlowRefreshCountValue() { return slowRefreshes.sum(); }
    public long getScoreboardConflictCount() { return scoreboardConflicts.sum(); }
    public long getDuplicateLineWarningCount() { return duplicateLineWarnings.sum(); }
    public long getTotalKeyallFires() { return keyallFires.sum(); }
    public long getTotalWorldChanges() { return worldChanges.sum(); }
    public long getTotalHideToggles() { return hideToggles.sum(); }
    public long getTotalShowToggles() { return showToggles.sum(); }

    // ---------------------------------------------------------------
    // Manager getters
    // ---------------------------------------------------------------

    public SettingsManager getSettingsManager() { return settingsManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public WorldConfigLoader getWorldConfigLoader() { return worldConfigLoader; }
    public GroupConfigLoader getGroupConfigLoader() { return groupConfigLoader; }
    public AnimationManager getAnimationManager() { return animationManager; }
    public AutoWorldManager getAutoWorldManager() { return autoWorldManager; }
    public TokenManager getTokenManager() { return tokenManager; }
    public CountdownManager getCountdownManager() { return countdownManager; }
    public UpdateChecker getUpdateChecker() { return updateChecker; }

    // ---------------------------------------------------------------
    // Per-player state getters
    // ---------------------------------------------------------------

    public Set<UUID> getHiddenPlayers() { return hiddenPlayers; }
    public Set<String> getDisabledWorlds() { return disabledWorlds; }
    public Map<UUID, Scoreboard> getPlayerBoards() { return playerBoards; }
    public Map<UUID, String[]> getLineCache() { return lineCache; }
    public Map<UUID, Long> getPlayerEffectiveIntervals() { return playerEffectiveIntervals; }
    public String[] getSlotEntries() { return slotEntries; }
    public Map<UUID, String> getPlayerTitleOverrides() { return playerTitleOverrides; }
    public Map<String, String> getWorldTitleOverrides() { return worldTitleOverrides; }
    public String getGlobalTitleOverride() { return globalTitleOverride; }
    public ConcurrentHashMap<Integer, String> getGlobalLineOverrides() { return globalLineOverrides; }
    public Map<String, ConcurrentHashMap<Integer, String>> getWorldLineOverrides() { return worldLineOverrides; }
    public Map<UUID, ConcurrentHashMap<Integer, String>> getPlayerLineOverrides() { return playerLineOverrides; }

    // ---------------------------------------------------------------
    // Settings getters and setters
    // ---------------------------------------------------------------

    public boolean isPluginEnabled() { return pluginEnabledFlag; }
    public void setPluginEnabledFlag(boolean v) { pluginEnabledFlag = v; }
    public long getUpdateInterval() { return updateInterval; }
    public void setUpdateInterval(long v) { updateInterval = v; }
    public long getJoinDelay() { return joinDelay; }
    public void setJoinDelay(long v) { joinDelay = v; }
    public int getKeyallDuration() { return keyallDuration; }
    /**
     * The Internal setters change only the field, while setKeyallDuration also writes config.yml.
     */
    public void setKeyallDurationInternal(int v) { keyallDuration = v; }
    public int getKeyallCountdown() { return keyallCountdown; }
    /**
     * Changes only the field; setKeyallCountdown also writes keyall.dat.
     */
    public void setKeyallCountdownInternal(int v) { keyallCountdown = v; }
    public File getKeyallFile() { return keyallFile; }
    public void setKeyallFile(File f) { keyallFile = f; }
    public File getToggleFile() { return toggleFile; }
    public void setToggleFile(File f) { toggleFile = f; }
    public boolean isKeyallExecuteEnabled() { return keyallExecuteEnabled; }
    public void setKeyallExecuteEnabledInternal(boolean v) { keyallExecuteEnabled = v; }
    public List<String> getKeyallExecuteCommands() { return keyallExecuteCommands; }
    public void setKeyallExecuteCommandsInternal(List<String> v) { keyallExecuteCommands = v; }
    public boolean isKeyallNotifyActionbar() { return keyallNotifyActionbar; }
    public void setKeyallNotifyActionbar(boolean v) { keyallNotifyActionbar = v; }
    public String getKeyallNotifyActionbarMsg() { return keyallNotifyActionbarMsg; }
    public void setKeyallNotifyActionbarMsg(String v) { keyallNotifyActionbarMsg = v; }
    public boolean isKeyallNotifyTitle() { return keyallNotifyTitle; }
    public void setKeyallNotifyTitle(boolean v) { keyallNotifyTitle = v; }
    public String getKeyallNotifyTitleMsg() { return keyallNotifyTitleMsg; }
    public void setKeyallNotifyTitleMsg(String v) { keyallNotifyTitleMsg = v; }
    public String getKeyallNotifySubtitleMsg() { return keyallNotifySubtitleMsg; }
    public void setKeyallNotifySubtitleMsg(String v) { keyallNotifySubtitleMsg = v; }
    public int getKeyallNotifyFadeIn() { return keyallNotifyFadeIn; }
    public void setKeyallNotifyFadeIn(int v) { keyallNotifyFadeIn = v; }
    public int getKeyallNotifyStay() { return keyallNotifyStay; }
    public void setKeyallNotifyStay(int v) { keyallNotifyStay = v; }
    public int getKeyallNotifyFadeOut() { return keyallNotifyFadeOut; }
    public void setKeyallNotifyFadeOut(int v) { keyallNotifyFadeOut = v; }
    public boolean isKeyallNotifySound() { return keyallNotifySound; }
    public void setKeyallNotifySound(boolean v) { keyallNotifySound = v; }
    public String getKeyallNotifySoundName() { return keyallNotifySoundName; }
    public void setKeyallNotifySoundName(String v) { keyallNotifySoundName = v; }
    public String getCommandAlias() { return commandAlias; }
    public void setCommandAlias(String v) { commandAlias = v; }
    public String getToggleArgEnable() { return toggleArgEnable; }
    public void setToggleArgEnable(String v) { toggleArgEnable = v; }
    public String getToggleArgDisable() { return toggleArgDisable; }
    public void setToggleArgDisable(String v) { toggleArgDisable = v; }
    public String getToggleFormatOn() { return toggleFormatOn; }
    /**
     * Null becomes "", so the formats are never null.
     */
    public void setToggleFormatOn(String v) { toggleFormatOn = v != null ? v : ""; }
    public String getToggleFormatOff() { return toggleFormatOff; }
    public void setToggleFormatOff(String v) { toggleFormatOff = v != null ? v : ""; }
    public boolean isAdaptiveRefreshEnabled() { return adaptiveRefreshEnabled; }
    public void setAdaptiveRefreshEnabled(boolean v) { adaptiveRefreshEnabled = v; }
    public long getAdaptiveMinimumIntervalTicks() { return adaptiveMinimumIntervalTicks; }
    public void setAdaptiveMinimumIntervalTicks(long v) { adaptiveMinimumIntervalTicks = v; }
    public long getSlowRefreshWarningMs() { return slowRefreshWarningMs; }
    public void setSlowRefreshWarningMs(long v) { slowRefreshWarningMs = v; }
    public boolean isScoreboardConflictAutoReapply() { return scoreboardConflictAutoReapply; }
    public void setScoreboardConflictAutoReapply(boolean v) { scoreboardConflictAutoReapply = v; }
    public Map<String, Long> getAdaptivePlaceholderIntervals() { return adaptivePlaceholderIntervals; }
    public void setAdaptivePlaceholderIntervals(Map<String, Long> v) { adaptivePlaceholderIntervals = v; }
    public List<LineEntry> getCachedLines() { return cachedLines; }
    public void setCachedLines(List<LineEntry> v) { cachedLines = v; }
    public Map<Integer, String> getCachedConditions() { return cachedConditions; }
    public void setCachedConditions(Map<Integer, String> v) { cachedConditions = v; }
    public String getServerVersion() { return serverVersion; }
    public void setServerVersion(String v) { serverVersion = v; }
    /**
     * No setter; onEnable sets it directly.
     */
    public boolean isPapiEnabled() { return papiEnabled; }
}
