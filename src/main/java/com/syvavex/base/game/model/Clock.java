/*
 * Stores a millisecond value and the moment it was set; while running, getTime adds the time since
 * setTime, so it counts up: 60000 set and read 2000 ms later gives 62000. Stopped, it returns the
 * stored value.
 */
package com.syvavex.base.game.model;

public class Clock {
    private long countdownStart = System.currentTimeMillis();
    private long startValue = 0;
    private boolean running = false;

    public void setTime(long timer) {
        this.countdownStart = System.currentTimeMillis();
        this.startValue = timer;
    }

    public long getTime() {
        if (running) {
            return startValue + (System.currentTimeMillis() - countdownStart);
        } else
            return startValue;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean timerRunning) {
        this.running = timerRunning;
    }
}
