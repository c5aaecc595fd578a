/*
 * Runnable posted to the UI thread that tells the handler's activity the speed test has finished.
 */
package net.belmetro.android;

class FinishedRunnable implements Runnable {
    FinishedRunnable (ServerMessageHandler c) {
        handler = c;
    }
    final ServerMessageHandler handler;
    @Override
    public void run() {
        handler.activity.onTestFinished();
    }
}
