// Stand-in for the Velocity API: resumes an event held by an EventTask.
package com.velocitypowered.api.event;

public interface Continuation {

    void resume();

    void resumeWithException(Throwable exception);
}
