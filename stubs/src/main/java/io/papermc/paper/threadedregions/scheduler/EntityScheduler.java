// Stand-in for Folia's io.papermc.paper.threadedregions.scheduler.EntityScheduler (retired runs instead once the entity is gone).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
