/*
 * Timer task that, each time it fires, hands a RetryRunnable to the UI thread of the shared
 * activity instance.
 */
package net.belmetro.android;

import java.util.TimerTask;

class RetryTimerTask extends TimerTask {
    RetryTimerTask (MainActivity c) {
        activity = c;
    }
    final MainActivity activity;
    @Override
    public void run() {
        MainActivity.instance.runOnUiThread(new RetryRunnable(this));
    }
}
