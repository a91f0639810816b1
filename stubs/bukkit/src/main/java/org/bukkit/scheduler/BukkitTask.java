// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask).
package org.bukkit.scheduler;

public interface BukkitTask {

    /** The task does not run again; a run already under way finishes. */
    void cancel();
}
