// Stand-in for the Velocity API: work a handler hands back; the event waits until it resumes.
package com.velocitypowered.api.event;

public abstract class EventTask {

    public abstract boolean requiresAsync();

    public abstract void execute(Continuation continuation);

    public static EventTask async(Runnable task) {
        return new EventTask() {
            @Override
            public boolean requiresAsync() {
                return true;
            }

            @Override
            public void execute(Continuation continuation) {
                try {
                    task.run();
                } catch (Throwable t) {
                    continuation.resumeWithException(t);
                    return;
                }
                continuation.resume();
            }
        };
    }
}
