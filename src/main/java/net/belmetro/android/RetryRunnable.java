/*
 * UI-thread step of the retry timer: it runs the activity's scheduled task at most once, using the
 * shared autoStartCount counter as the guard.
 */
package net.belmetro.android;

class RetryRunnable implements Runnable {
    RetryRunnable (RetryTimerTask c) {
        task = c;
    }

    final RetryTimerTask task;
    @Override
    public void run() {
        // run only once
        if (MainActivity.instance.autoStartCount > 0) return;
        // The counter goes up before the task runs, so every later timer firing returns early.
        MainActivity.instance.autoStartCount++;

        task.activity.runScheduledTask();
    }
}
