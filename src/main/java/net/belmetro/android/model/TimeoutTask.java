/*
 * Timer job scheduled for each sub-test; when it fires, it cancels whichever sub-test is current
 * at that moment.
 */
package net.belmetro.android.model;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {

    final SpeedTestRunner runner;

    TimeoutTask(SpeedTestRunner ref) {
        this.runner = ref;
    }

    @Override
    public void run() {
        this.runner.onTimeout(this.runner.currentSubTest);
    }

}
