// Stand-in for the Bukkit API (org.bukkit.boss.BossBar): a bar shown at the top of players' screens.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {

    void setTitle(String title);

    /** Between 0.0 and 1.0, otherwise IllegalArgumentException. */
    void setProgress(double progress);

    void addPlayer(Player player);

    void removeAll();
}
