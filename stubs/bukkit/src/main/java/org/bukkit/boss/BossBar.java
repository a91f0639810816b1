// Stand-in for the Bukkit API (org.bukkit.boss.BossBar): a bar shown at the top of players' screens.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBar {

    String getTitle();

    void setTitle(String title);

    /** Between 0.0 and 1.0, otherwise IllegalArgumentException. */
    void setProgress(double progress);

    double getProgress();

    void addPlayer(Player player);

    void removePlayer(Player player);

    void removeAll();

    List<Player> getPlayers();
}
