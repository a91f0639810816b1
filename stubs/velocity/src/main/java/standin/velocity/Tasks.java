// Stand-in Velocity proxy: the scheduler (delayed, repeating and cancellable tasks).
package standin.velocity;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class Tasks implements Scheduler {

    private final StandInVelocity proxy;
    final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, StandInVelocity.daemon("task"));

    Tasks(StandInVelocity proxy) {
        this.proxy = proxy;
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private long delay;
            private long repeat;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delay = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeat = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                // A failing run is logged; a repeating task goes on, as on Velocity.
                Runnable task = () -> {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        proxy.log("ERROR A scheduled task failed", t);
                    }
                };
                ScheduledFuture<?> future = repeat > 0
                        ? executor.scheduleAtFixedRate(task, delay, repeat, TimeUnit.MILLISECONDS)
                        : executor.schedule(task, delay, TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }
}
