// Stand-in for the BungeeCord proxy: its task scheduler (TaskScheduler of bungeecord-api).
package standin.bungee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Runs plug-in tasks once after a delay, again and again with a pause between runs, or at once
 * off the caller's thread. Every task can be cancelled by its id, by itself or with all of its
 * plug-in's tasks.
 */
public class StandInScheduler implements TaskScheduler {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "StandIn-Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final Logger logger;

    public StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    private class Task implements ScheduledTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable task;
        private volatile Future<?> future;

        Task(Plugin owner, Runnable task) {
            this.owner = owner;
            this.task = task;
        }

        void run(boolean once) {
            try {
                task.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task " + id + " of " + owner.getDescription().getName() + " failed", t);
            }
            if (once) tasks.remove(id);
        }

        @Override public int getId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public Runnable getTask() { return task; }

        @Override
        public void cancel() {
            tasks.remove(id);
            if (future != null) future.cancel(false);
        }
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        Task t = new Task(owner, task);
        tasks.put(t.id, t);
        t.future = executor.schedule(() -> t.run(true), delay, unit);
        return t;
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task t = new Task(owner, task);
        tasks.put(t.id, t);
        t.future = executor.scheduleWithFixedDelay(() -> t.run(false), delay, period, unit);
        return t;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void cancel(int id) {
        Task t = tasks.get(id);
        if (t != null) t.cancel();
    }

    @Override
    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    @Override
    public int cancel(Plugin owner) {
        int count = 0;
        for (Task t : tasks.values()) {
            if (t.owner == owner) {
                t.cancel();
                count++;
            }
        }
        return count;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException("TaskScheduler.unsafe");
    }

    void shutdown() {
        executor.shutdownNow();
    }
}
