// Stand-in for the Bukkit API (org.bukkit.event.Event): something the server tells listeners about.
package org.bukkit.event;

public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
