/*
 * Holds a snapshot of a player's join location, game mode, flight permission and operator flag.
 * The constructor sets the values once and they are only read back through getters, so they cannot
 * change afterwards.
 */
package com.valdedex.model;

import org.bukkit.GameMode;
import org.bukkit.Location;

public class LimboPlayer {
    private final Location joinLocation;
    private final GameMode gameMode;
    private final boolean allowFlight;
    private final boolean isOp;

    public LimboPlayer(Location joinLocation, GameMode gameMode, boolean allowFlight, boolean isOp) {
        this.joinLocation = joinLocation;
        this.gameMode = gameMode;
        this.allowFlight = allowFlight;
        this.isOp = isOp;
    }

    public Location getJoinLocation() { return joinLocation; }
    public GameMode getGameMode() { return gameMode; }
    public boolean isAllowFlight() { return allowFlight; }
    public boolean isOp() { return isOp; }
}
