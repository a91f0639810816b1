// Stand-in for the Velocity API: the order in which handlers of one event run.
package com.velocitypowered.api.event;

public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
