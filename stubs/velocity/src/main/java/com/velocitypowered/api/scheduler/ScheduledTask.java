// Stand-in for the Velocity API: a task given to the scheduler.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {

    void cancel();
}
