/*
 * Timer task that, each time it fires, posts an UpdateRunnable to the UI thread of the shared
 * activity instance.
 */
package net.belmetro.android;

import java.util.TimerTask;

class UpdateTimerTask extends TimerTask {

    UpdateTimerTask (MainActivity c) {
        activity = c;
    }

    final MainActivity activity;
    @Override
    public void run() {
        MainActivity.instance.runOnUiThread(new UpdateRunnable(this));
    }
}
