package net.belmetro.android;

class RetryRunnable implements Runnable {
    RetryRunnable (RetryTimerTask c) {
        task = c;
    }

    final RetryTimerTask task;
    @Override
    public void run() {
        // run only once
        if (task.activity.instance.autoStartCount > 0) return;
        task.activity.instance.autoStartCount++;

        task.activity.runScheduledTask();
    }
}
