// Stand-in for a Bukkit server's scheduler: the main thread ticking 20 times a second, and worker threads.
package standin.bukkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread runs, between ticks, the work handed to it (typed lines), and at each tick the
 * tasks that are due: synchronous ones itself, asynchronous ones on the worker pool.
 */
final class StandInScheduler implements BukkitScheduler {

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Logger logger;
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private final BlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final PriorityQueue<Task> pending = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workers = new AtomicInteger();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler worker #" + workers.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile boolean running = true;
    private long currentTick;

    StandInScheduler(Logger logger) {
        this.logger = logger;
        mainThread.setDaemon(true);
    }

    void start() {
        mainThread.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs work on the main thread and waits for it; its exception is thrown here. */
    void callOnMain(Runnable work) {
        if (isMainThread()) {
            work.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(work, null);
        inbox.add(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new IllegalStateException(e.getCause());
        }
    }

    void cancelTasks(Plugin plugin) {
        synchronized (pending) {
            pending.forEach(t -> {
                if (t.owner == plugin) t.cancel();
            });
        }
    }

    void shutdown() {
        running = false;
        inbox.add(() -> { });
        try {
            mainThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        asyncPool.shutdownNow();
    }

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                Runnable work;
                try {
                    work = inbox.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (work != null) work.run();
                continue;
            }
            heartbeat();
            // A tick that ran long is not made up for by a burst of quick ones
            nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime());
        }
    }

    private void heartbeat() {
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            currentTick++;
            while (!pending.isEmpty() && pending.peek().nextRun <= currentTick) due.add(pending.poll());
        }
        for (Task task : due) {
            if (task.isCancelled()) continue;
            if (task.async) asyncPool.execute(task::runOnce);
            else task.runOnce();
            if (task.period > 0 && !task.isCancelled()) {
                synchronized (pending) {
                    task.nextRun = currentTick + task.period;
                    pending.add(task);
                }
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable work, long delay, long period, boolean async) {
        // Bukkit also throws IllegalPluginAccessException when the plugin is disabled, but this
        // stub has no such check and schedules the task anyway.
        if (plugin == null || work == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        Task task = new Task(plugin, work, period, async);
        synchronized (pending) {
            task.nextRun = currentTick + Math.max(0, delay);
            pending.add(task);
        }
        return task;
    }

    // A timer's period of 0 means every tick, as on Bukkit
    private static long period(long period) {
        return period == 0 ? 1 : period;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period(period), false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period(period), true);
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable work;
        private final long period;
        private final boolean async;
        private volatile boolean cancelled;
        private long nextRun;

        Task(Plugin owner, Runnable work, long period, boolean async) {
            this.owner = owner;
            this.work = work;
            this.period = period;
            this.async = async;
        }

        void runOnce() {
            try {
                work.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }

        boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }
}
