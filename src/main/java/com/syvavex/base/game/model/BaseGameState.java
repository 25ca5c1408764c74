/*
 * Base state for one game at a tournament table. It keeps the tournament, the table options, a
 * count of reconnections left and a Clock, and leaves loading, packet handling, win handling,
 * reset and the in-progress check to subclasses. Server time updates go into the clock, and
 * finishing a game only sends a finish message over the shared TCP client.
 */
package com.syvavex.base.game.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;

public abstract class BaseGameState {
    protected final ArcadeTournament tournament;
    /**
     * Only written and read through the two reconnection accessors; nothing in this class counts
     * it down.
     */
    protected int reconnectionsLeft;
    protected Clock clock = new Clock();
    protected TableOptions tableOptions;

    public BaseGameState(ArcadeTournament tournament) {
        this.tournament = tournament;
    }

    /**
     * Looks strings up through the application singleton, so subclasses need no Context of their
     * own.
     */
    protected String getString(final int resId) {
        return BaseApplication.getInstance().getString(resId);
    }

    public TableOptions getTableOptions() {
        return tableOptions;
    }

    public void setTableOptions(TableOptions tableConfigdata) {
        this.tableOptions = tableConfigdata;
    }

    public abstract boolean isGameInProgress();

    public abstract void loadGame(final int gameId, final String playingWithName);

    public void finishGame() {
        TCPClient.getSharedClient().sendFinish();
    }

    public void setRemainingReconnections(int reconnectionsLeft) {
        this.reconnectionsLeft = reconnectionsLeft;
    }

    public int getRemainingReconnections() {
        return reconnectionsLeft;
    }

    public abstract void onRecieveGamePacket(GamePacketType type, byte data[]);

    public abstract void onRecieveWin(String user, int roundScore);

    public abstract void resetState();

    // The server sends seconds; the clock keeps milliseconds.
    public void onRecieveTime(int secondsLeft) {
        clock.setTime(secondsLeft * 1000);
    }

    /**
     * Server codes are not consecutive: 3, 6, 8, 10, 15 and 19 to 49 have no type.
     */
    public enum GamePacketType {
        START(0),
        END(1),
        OFFER_DRAW(2),
        DRAW(4),
        RESIGN(5),
        START_PRESSED(7),
        ABORT(9),
        RESTART(11),
        REFUSED(12),
        BREAK(13),
        CHECK_TIME(14),
        SKIP(50),
        KNOCK(16),
        CONTINUE(17),
        REPEAT(18),
        GEN(200);

        private final int serverVal;

        private GamePacketType(int serverVal) {
            this.serverVal = serverVal;
        }

        public int getServerVal() {
            return serverVal;
        }

        /**
         * Linear search over all values; an unknown code such as 3 yields null, so callers must
         * check before switching on the result.
         */
        public static final GamePacketType fromServerCode(int code) {
            for (GamePacketType type : GamePacketType.values())
                if (type.serverVal == code)
                    return type;
            return null;

        }
    }

    public Clock getClock() {
        return clock;
    }
}
