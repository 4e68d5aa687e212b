/*
 * A timer task whose run only records that it has started, which hasRunStarted then reports.
 */
package com.example.nsanor.rpicontrol;

import java.util.TimerTask;

public class CoreTimerTask extends TimerTask {
    private boolean hasStarted = false;
    @Override
    public void run() {
        this.hasStarted = true;
    }
    public boolean hasRunStarted() {
        return this.hasStarted;
    }
}
