// Stand-in for a Bukkit server's boss bar: prints its title to each player who has it.
package standin.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

final class StandInBossBar implements BossBar {

    private final List<Player> players = new CopyOnWriteArrayList<>();
    private volatile String title;

    StandInBossBar(String title) {
        this.title = title == null ? "" : title;
    }

    @Override
    public void setTitle(String newTitle) {
        newTitle = newTitle == null ? "" : newTitle;
        if (newTitle.equals(title)) return;
        title = newTitle;
        players.forEach(p -> ((StandInPlayer) p).show("bossbar: " + title));
    }

    @Override
    public void setProgress(double value) {
        if (value < 0.0 || value > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + value + ")");
        // A bar's fill is not printed, only its title
    }

    /**
     * Only a StandInPlayer passes the cast below; Bukkit's bar takes any Player.
     */
    @Override
    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        ((StandInPlayer) player).show("bossbar: " + title);
    }

    @Override
    public void removeAll() {
        for (Player p : players) {
            if (players.remove(p)) ((StandInPlayer) p).show("bossbar removed");
        }
    }
}
