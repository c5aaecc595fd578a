/*
 * UI-thread step of the update timer that passes each tick to the activity's onTimerTick.
 */
package net.belmetro.android;

class UpdateRunnable implements Runnable {

    UpdateRunnable(UpdateTimerTask c) {
        task = c;
    }

    final UpdateTimerTask task;
    @Override
    public void run() {
        task.activity.onTimerTick();
    }
}
