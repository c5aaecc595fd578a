/*
 * Runnable posted on a speed test "started" event; its run method takes no action.
 */
package net.belmetro.android;

class StartedRunnable implements Runnable {
    StartedRunnable (ServerMessageHandler c) {
        handler = c;
    }
    final ServerMessageHandler handler;
    @Override
    public void run() {
    }
}
