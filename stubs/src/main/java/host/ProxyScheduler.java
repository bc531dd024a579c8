// The proxies' scheduler (stands in for BungeeCord's BungeeScheduler and Velocity's VelocityScheduler): times count in the console's ticks of 50 ms, due tasks run on the main thread.
package host;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.velocitypowered.api.scheduler.Scheduler;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

final class ProxyScheduler implements TaskScheduler, Scheduler {
    final class Task implements ScheduledTask, com.velocitypowered.api.scheduler.ScheduledTask {
        private final int id = ids.incrementAndGet(); private final Object owner; private final Runnable body; private final long period; private volatile long due;
        Task(Object owner, Runnable body, long delay, long period) { this.owner = owner; this.body = body; this.period = period; this.due = now + delay; }
        @Override public int getId() { return id; }
        @Override public Plugin getOwner() { return (Plugin) owner; }
        @Override public Runnable getTask() { return body; }
        @Override public void cancel() { tasks.remove(id); }
    }

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private volatile long now;

    ProxyScheduler(Logger logger) { this.logger = logger; }

    private Task add(Object owner, Runnable body, long delay, long period) {
        if (owner == null || body == null) throw new NullPointerException("plugin and task");
        Task task = new Task(owner, body, delay, period); tasks.put(task.id, task); return task;
    }
    /** At least one tick, so a task never runs inside the call that schedules it. */
    private static long ticks(long time, TimeUnit unit) { return Math.max(1, unit.toMillis(time) / 50); }

    /** Runs the tasks due now, in the order they were scheduled. */
    void tick() {
        // Time moves only when tick() is called, never by the wall clock, unlike BungeeCord and
        // Velocity, whose schedulers run tasks in real time.
        long current = ++now;
        for (Task task : List.copyOf(tasks.values())) {
            if (task.due > current || !tasks.containsKey(task.id)) continue;
            if (task.period > 0) task.due = current + task.period; else tasks.remove(task.id);
            try { task.body.run(); } catch (RuntimeException ex) { logger.log(Level.WARNING, "Task #" + task.id + " encountered an exception", ex); }
        }
    }

    // ---- BungeeCord ----
    @Override public void cancel(int id) { tasks.remove(id); }
    @Override public void cancel(ScheduledTask task) { task.cancel(); }
    @Override public int cancel(Plugin plugin) { int before = tasks.size(); tasks.values().removeIf(t -> t.owner == plugin); return before - tasks.size(); }
    /**
     * This stub always throws, where BungeeCord runs the task at once on another thread.
     */
    @Override public ScheduledTask runAsync(Plugin plugin, Runnable task) { throw new UnsupportedOperationException("runAsync is not part of the stand-in"); }
    @Override public ScheduledTask schedule(Plugin plugin, Runnable task, long delay, TimeUnit unit) { return add(plugin, task, ticks(delay, unit), 0); }
    @Override public ScheduledTask schedule(Plugin plugin, Runnable task, long delay, long period, TimeUnit unit) { return add(plugin, task, ticks(delay, unit), ticks(period, unit)); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException("unsafe is not part of the stand-in"); }

    // ---- Velocity ----
    @Override public TaskBuilder buildTask(Object plugin, Runnable body) {
        return new TaskBuilder() {
            private long period;
            @Override public TaskBuilder repeat(long time, TimeUnit unit) { period = ticks(time, unit); return this; }
            @Override public com.velocitypowered.api.scheduler.ScheduledTask schedule() { return add(plugin, body, 1, period); }
        };
    }
    @Override public Collection<com.velocitypowered.api.scheduler.ScheduledTask> tasksByPlugin(Object plugin) {
        return tasks.values().stream().filter(t -> t.owner == plugin).map(t -> (com.velocitypowered.api.scheduler.ScheduledTask) t).toList();
    }
}
