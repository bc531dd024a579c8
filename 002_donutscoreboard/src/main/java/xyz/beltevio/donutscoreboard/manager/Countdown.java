/*
 * Counts down seconds to the next keyall run and saves the remaining time through storage. tick
 * takes elapsed whole seconds from nanoTime; at zero it resets to the full duration and calls
 * fire, which runs the configured console commands and sends feedback to each online player.
 */
package xyz.beltevio.donutscoreboard.manager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.common.Durations;
import xyz.beltevio.donutscoreboard.platform.Settings;

public final class Countdown {

  private final DonutScoreboard plugin;

  private long remaining;

  private long duration;

  private long last = System.nanoTime();

  public Countdown(DonutScoreboard plugin) {
    this.plugin = plugin;
    this.duration = plugin.settings().keyallDurationSeconds();
    this.remaining = plugin.storage().loadKeyall(duration);
    // A stored value of zero or above the duration restarts the full countdown.
    if (remaining == 0 || remaining > duration) {
      this.remaining = duration;
    }
  }

  public void tick() {
    long now = System.nanoTime();
    long elapsed = (now - last) / 1_000_000_000L;
    // Under one whole second returns without saving.
    if (elapsed <= 0) {
      return;
    }

    // advance by whole seconds only so leftover fractions carry over to the next tick
    last += elapsed * 1_000_000_000L;
    remaining -= elapsed;

    // Overshoot is dropped: with 2 left and 5 elapsed, remaining becomes the full duration, not
    // duration minus 3, and fire runs once.
    if (remaining <= 0) {
      remaining = duration;
      fire();
    }

    plugin.storage().saveKeyall(remaining);
  }

  public long remaining() {
    return remaining;
  }

  public long duration() {
    return duration;
  }

  public String formatted() {
    return Durations.format(remaining);
  }

  public void setRemaining(long seconds) {
    // Resetting last counts the new value from now; zero fires on the first tick after a full
    // second.
    this.remaining = Math.max(0, seconds);
    this.last = System.nanoTime();
    plugin.storage().saveKeyall(remaining);
  }

  public void setDuration(long seconds) {
    this.duration = Math.max(1, seconds);
    if (remaining > duration) {
      remaining = duration;
    }
    plugin.storage().saveKeyall(remaining);
  }

  public void reloadDuration() {
    this.duration = plugin.settings().keyallDurationSeconds();
    // Unlike setDuration, this clamp is not saved.
    if (remaining > duration) {
      remaining = duration;
    }
  }

  public void fire() {
    Settings.Snapshot s = plugin.settings();
    if (!s.keyallExecuteEnabled()) {
      return;
    }

    // Commands run on the global scheduler; blank ones are skipped, each is trimmed, and a failing
    // one is logged without stopping the rest.
    plugin.scheduler().global(() -> {
      for (String command : s.keyallCommands()) {
        if (command.isBlank()) {
          continue;
        }

        try {
          Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.trim());
        } catch (RuntimeException ex) {
          plugin.getLogger().warning("Keyall command failed: " + command.trim() + " (" + ex.getMessage() + ")");
        }
      }
    });

    for (Player player : Bukkit.getOnlinePlayers()) {
      plugin.scheduler().player(player, () -> plugin.feedback(player, s.keyallFeedback()));
    }
  }
}
