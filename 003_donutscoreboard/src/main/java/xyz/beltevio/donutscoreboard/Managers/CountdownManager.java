/*
 * Runs the keyall countdown, a seconds counter held on the plugin and saved to keyall.dat, and
 * fires console commands and player notifications when it reaches zero. loadKeyallCountdown must
 * run first, because it sets the file that saveKeyallCountdown writes to. startCountdown
 * decrements the count once a second off the main thread. When the count reaches zero it resets to
 * the configured duration, saves, and schedules fireKeyallZero on the main thread. formatTime and
 * parseTime convert between seconds and text such as "1d 2h 3m 4s".
 */
package xyz.beltevio.donutscoreboard.Managers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class CountdownManager {

    private final DonutScoreboard plugin;

    public CountdownManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    /**
     * A missing file starts the count at the full duration, and so does a first line that cannot
     * be read or parsed. A negative number or an empty file leaves whatever count the plugin
     * already holds.
     */
    public void loadKeyallCountdown() {
        File f = new File(plugin.getDataFolder(), "keyall.dat");
        plugin.setKeyallFile(f);
        if (!f.exists()) {
            plugin.setKeyallCountdownInternal(plugin.getKeyallDuration());
            return;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line = r.readLine();
            if (line != null) {
                int val = Integer.parseInt(line.trim());
                if (val >= 0) plugin.setKeyallCountdownInternal(val);
            }
        } catch (Exception ignored) {
            plugin.setKeyallCountdownInternal(plugin.getKeyallDuration());
        }
    }

    public void saveKeyallCountdown() {
        plugin.safeWriteFile(plugin.getKeyallFile(), String.valueOf(plugin.getKeyallCountdown()));
    }

    /**
     * Runs every 20 ticks after a 20-tick delay. Example with a duration of 300: a count of 1
     * becomes 0, is immediately replaced by 300 and saved, and the fire is scheduled. A count that
     * is already 0 or below is reset without firing. The task saves the count only when it wraps.
     */
    public BukkitTask startCountdown() {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (!plugin.isEnabled()) return;
            int current = plugin.getKeyallCountdown();
            if (current > 0) {
                plugin.setKeyallCountdownInternal(current - 1);
                if (plugin.getKeyallCountdown() == 0) {
                    plugin.setKeyallCountdownInternal(plugin.getKeyallDuration());
                    saveKeyallCountdown();
                    // Commands and player messages are sent from the main thread one tick later,
                    // not from this async task.
                    plugin.scheduleMain(this::fireKeyallZero, 1L);
                }
            } else {
                plugin.setKeyallCountdownInternal(plugin.getKeyallDuration());
            }
        }, 20L, 20L);
    }

    /**
     * World overrides are handled first. Each world whose override enables keyall execution and
     * that has players runs its commands once from the console and notifies its players with the
     * override's settings. After that, if global execution is on, the global commands run and
     * every other online player gets the global notification.
     */
    public void fireKeyallZero() {
        if (!plugin.isEnabled()) return;
        plugin.recordKeyallFire();
        Set<UUID> handled = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(world.getName());
            if (ov == null
                    || ov.keyallExecute == null
                    || !ov.keyallExecute.enabled) continue;
            List<Player> inWorld = world.getPlayers();
            // A world with no players skips its override commands entirely, not just the
            // notifications.
            if (inWorld.isEmpty()) continue;
            for (String cmd : ov.keyallExecute.commands) {
                if (cmd == null || cmd.trim().isEmpty()) continue;
                // A failing command is swallowed so that the remaining commands still run.
                try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.trim()); }
                catch (Exception ignored) {}
            }
            // Players in worlds with their own keyall settings are skipped by the global notify below.
            for (Player p : inWorld) {
                notifyKeyall(
                    p,
                    ov.keyallExecute.notifyActionbar,
                    ov.keyallExecute.notifyActionbarMsg,
                    ov.keyallExecute.notifyTitle,
                    ov.keyallExecute.notifyTitleMsg,
                    ov.keyallExecute.notifySubtitleMsg,
                    ov.keyallExecute.titleFadeIn,
                    ov.keyallExecute.titleStay,
                    ov.keyallExecute.titleFadeOut,
                    ov.keyallExecute.notifySound,
                    ov.keyallExecute.notifySoundName
                );
                handled.add(p.getUniqueId());
            }
        }
        // When global execution is off, the world overrides above have still fired.
        if (!plugin.isKeyallExecuteEnabled()) return;
        List<String> commands = plugin.getKeyallExecuteCommands();
        for (String cmd : commands) {
            if (cmd == null || cmd.trim().isEmpty()) continue;
            try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.trim()); }
            catch (Exception ignored) {}
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (handled.contains(p.getUniqueId())) continue;
            notifyKeyall(
                p,
                plugin.isKeyallNotifyActionbar(),
                plugin.getKeyallNotifyActionbarMsg(),
                plugin.isKeyallNotifyTitle(),
                plugin.getKeyallNotifyTitleMsg(),
                plugin.getKeyallNotifySubtitleMsg(),
                plugin.getKeyallNotifyFadeIn(),
                plugin.getKeyallNotifyStay(),
                plugin.getKeyallNotifyFadeOut(),
                plugin.isKeyallNotifySound(),
                plugin.getKeyallNotifySoundName()
            );
        }
    }

    private void notifyKeyall(Player p,
                              boolean actionbar, String actionbarMsg,
                              boolean title, String titleMsg, String subtitleMsg,
                              int fadeIn, int stay, int fadeOut,
                              boolean sound, String soundName) {
        // Each channel is sent only when its flag is on. A title is still sent when its messages
        // are null, because both become empty strings.
        if (actionbar && actionbarMsg != null && !actionbarMsg.isEmpty())
            plugin.sendActionBar(p, DonutScoreboard.colorizeStatic(actionbarMsg));
        if (title)
            plugin.sendTitle(p,
                DonutScoreboard.colorizeStatic(titleMsg != null ? titleMsg : ""),
                DonutScoreboard.colorizeStatic(subtitleMsg != null ? subtitleMsg : ""),
                fadeIn, stay, fadeOut);
        if (sound && soundName != null && !soundName.isEmpty())
            plugin.playSound(p, soundName);
    }

    /**
     * Zero-valued units are left out. For example, 90061 gives "1d 1h 1m 1s", 3600 gives "1h", and
     * 0 or a negative value gives "0s".
     */
    public String formatTime(int t) {
        if (t <= 0) return "0s";
        int d = t / 86400; int h = (t % 86400) / 3600;
        int m = (t % 3600) / 60; int s = t % 60;
        StringBuilder sb = new StringBuilder();
        if (d > 0) sb.append(d).append("d ");
        if (h > 0) sb.append(h).append("h ");
        if (m > 0) sb.append(m).append("m ");
        if (s > 0) sb.append(s).append("s");
        return sb.toString().trim();
    }

    /**
     * Each unit takes the first number followed by that letter anywhere in the input, so unit
     * order does not matter and only the first occurrence of a repeated unit counts. For example,
     * "1h 30m" gives 5400, "90" gives 90, and "abc" or "1x" gives -1.
     */
    public int parseTime(String input) {
        if (input == null) return -1;
        input = input.trim().toLowerCase();
        if (input.isEmpty()) return -1;

        Matcher dm = Pattern.compile("(\\d+)d").matcher(input);
        Matcher hm = Pattern.compile("(\\d+)h").matcher(input);
        Matcher mm = Pattern.compile("(\\d+)m").matcher(input);
        Matcher sm = Pattern.compile("(\\d+)s").matcher(input);

        long d = 0, h = 0, m = 0, s = 0;
        try {
            // A digit run too long for a long makes parseLong throw, which returns -1.
            if (dm.find()) d = Long.parseLong(dm.group(1));
            if (hm.find()) h = Long.parseLong(hm.group(1));
            if (mm.find()) m = Long.parseLong(mm.group(1));
            if (sm.find()) s = Long.parseLong(sm.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }

        // No unit found: accept a plain number of seconds. A zero with a unit, as in "0s", is a
        // unit found.
        if (!Pattern.compile("\\d+[dhms]").matcher(input).find()) {
            if (!input.matches("\\d+")) return -1;
            try { s = Long.parseLong(input); } catch (NumberFormatException e) { return -1; }
        }

        long total = d * 86400L + h * 3600L + m * 60L + s;
        // Totals above Integer.MAX_VALUE return -1; for example, "30000d" is 2,592,000,000
        // seconds.
        if (total < 0 || total > Integer.MAX_VALUE) return -1;
        return (int) total;
    }
}
