// Stand-in for a Bukkit server's boss bar: prints its title to each player who has it.
package standin.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

final class StandInBossBar implements BossBar {

    private final List<Player> players = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile double progress = 1.0;

    StandInBossBar(String title) {
        this.title = title == null ? "" : title;
    }

    @Override public String getTitle() { return title; }
    @Override public double getProgress() { return progress; }
    @Override public List<Player> getPlayers() { return new ArrayList<>(players); }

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
        progress = value;
    }

    @Override
    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        ((StandInPlayer) player).show("bossbar: " + title);
    }

    @Override
    public void removePlayer(Player player) {
        if (players.remove(player)) ((StandInPlayer) player).show("bossbar removed");
    }

    @Override
    public void removeAll() {
        players.forEach(this::removePlayer);
    }
}
