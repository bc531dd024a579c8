// The in-memory server's scheduler (stands in for CraftScheduler and Folia's schedulers): sync tasks run on tick, async ones on a pool.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class HostScheduler implements BukkitScheduler {
    /** Which API made the task: cancelTasks of each API cancels only its own. */
    enum Kind { BUKKIT, GLOBAL, ASYNC, ENTITY }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet(); final Plugin owner; final Runnable body; final boolean sync; final long period; final Kind kind;
        volatile long due; volatile boolean cancelled, done;
        Task(Plugin owner, Runnable body, boolean sync, long period, Kind kind) { this.owner = owner; this.body = body; this.sync = sync; this.period = period; this.kind = kind; }
        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelled = true; tasks.remove(id); }
        void run() {
            try { body.run(); }
            catch (Throwable ex) { server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", ex); }
        }
    }

    private final HostServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "Host Async Worker"); t.setDaemon(true); return t; });
    private final AtomicInteger asyncRunning = new AtomicInteger();
    /** Bumped whenever a task is scheduled off the main thread: the console waits for this to go quiet. */
    private final AtomicLong activity = new AtomicLong();
    private volatile long currentTick;

    HostScheduler(HostServer server) { this.server = server; }

    boolean asyncBusy() { return asyncRunning.get() > 0; }
    long activity() { return activity.get(); }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period, Kind kind) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, sync, period, kind);
        tasks.put(task.id, task);
        if (!server.isPrimaryThread()) activity.incrementAndGet();
        // A zero-delay async task is handed to the pool at once, whereas CraftScheduler hands even
        // a zero-delay async task to its workers on the next tick.
        if (!sync && delay <= 0) { submit(task); return task; }
        task.due = currentTick + Math.max(1, delay);
        synchronized (queue) { queue.add(task); }
        return task;
    }
    private Future<?> submit(Task task) {
        asyncRunning.incrementAndGet();
        return pool.submit(() -> {
            try { if (!task.cancelled) task.run(); }
            finally { if (task.period <= 0) { task.done = true; tasks.remove(task.id); } asyncRunning.decrementAndGet(); }
        });
    }

    /**
     * One server tick: due async tasks go to the pool and are waited for (up to a second) before
     * the sync tasks due now run on this (the main) thread, so their order is the same every run.
     */
    public void tick() {
        long now = ++currentTick;
        List<Task> due = new ArrayList<>();
        synchronized (queue) { while (!queue.isEmpty() && queue.peek().due <= now) due.add(queue.poll()); }
        List<Future<?>> async = new ArrayList<>();
        for (Task task : due) if (!task.sync && !task.cancelled) async.add(submit(task));
        // The tick blocks for up to a second on each due async task before any sync task runs.
        // CraftScheduler never waits for async work in its tick.
        for (Future<?> f : async) try { f.get(1, TimeUnit.SECONDS); } catch (Exception ignored) { }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.sync) task.run();
            if (task.period > 0 && !task.cancelled) { task.due = now + task.period; synchronized (queue) { queue.add(task); } }
            else if (task.sync) { task.done = true; tasks.remove(task.id); }
        }
    }
    /** True while a one-shot sync task is due on the next tick (start-up work not yet run). */
    public boolean pendingNow() {
        synchronized (queue) { for (Task t : queue) if (!t.cancelled && t.period <= 0 && t.sync && t.due <= currentTick + 1) return true; }
        return false;
    }
    void cancelAll(Plugin plugin) { cancel(plugin, null); }
    void shutdown() { pool.shutdown(); }
    private void cancel(Plugin plugin, Kind kind) { tasks.values().removeIf(t -> { if (t.owner != plugin || kind != null && t.kind != kind) return false; t.cancelled = true; return true; }); }

    // ---- org.bukkit.scheduler.BukkitScheduler ----
    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1, Kind.BUKKIT); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1, Kind.BUKKIT); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period), Kind.BUKKIT); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1, Kind.BUKKIT); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, Math.max(1, delay), Math.max(1, period), Kind.BUKKIT); }
    @Override public void cancelTasks(Plugin plugin) { cancel(plugin, Kind.BUKKIT); }
    /** Scheduled, not cancelled and, for a one-shot task, not yet finished. */
    @Override public boolean isQueued(int taskId) { return tasks.containsKey(taskId); }

    // ---- Folia's schedulers over the same queue ----
    private final class Folia implements ScheduledTask {
        Task task;
        @Override public CancelledState cancel() {
            if (task.cancelled) return CancelledState.CANCELLED_ALREADY;
            if (task.done) return CancelledState.ALREADY_EXECUTED;
            task.cancel(); return CancelledState.CANCELLED_BY_CALLER;
        }
        @Override public ExecutionState getExecutionState() { return task.cancelled ? ExecutionState.CANCELLED : task.done ? ExecutionState.FINISHED : ExecutionState.IDLE; }
    }
    private ScheduledTask folia(Plugin plugin, Consumer<ScheduledTask> body, boolean sync, long delay, long period, Kind kind) {
        Folia handle = new Folia();
        handle.task = schedule(plugin, () -> body.accept(handle), sync, delay, period, kind);
        return handle;
    }
    private static long positive(long ticks) { if (ticks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0"); return ticks; }

    GlobalRegionScheduler global() {
        return new GlobalRegionScheduler() {
            @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return folia(plugin, task, true, 0, -1, Kind.GLOBAL); }
            @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) { return folia(plugin, task, true, positive(delay), positive(period), Kind.GLOBAL); }
            @Override public void cancelTasks(Plugin plugin) { cancel(plugin, Kind.GLOBAL); }
        };
    }
    AsyncScheduler async() {
        return new AsyncScheduler() {
            @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return folia(plugin, task, false, 0, -1, Kind.ASYNC); }
            @Override public void cancelTasks(Plugin plugin) { cancel(plugin, Kind.ASYNC); }
        };
    }
    /** Tasks for one player: null (not scheduled) once the player left; retired runs instead if they leave before it is due. */
    EntityScheduler entity(HostPlayer player) {
        return new EntityScheduler() {
            @Override public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) { return runDelayed(plugin, t -> run.run(), retired, Math.max(1, delay)) != null; }
            @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return runDelayed(plugin, task, retired, 1); }
            private ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
                if (!player.isOnline()) return null;
                return folia(plugin, t -> { if (player.isOnline()) task.accept(t); else if (retired != null) retired.run(); }, true, positive(delay), -1, Kind.ENTITY);
            }
        };
    }
}
