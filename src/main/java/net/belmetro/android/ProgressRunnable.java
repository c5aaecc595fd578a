/*
 * Carries one progress message from the server handler onto the UI thread and passes it to the
 * activity's progress callback.
 */
package net.belmetro.android;

import android.os.Message;

class ProgressRunnable implements Runnable {
    ProgressRunnable (ServerMessageHandler c, Message m) {
        handler =c;
        message = m;
    }

    final ServerMessageHandler handler;
    final Message message;
    @Override
    public void run() {
        handler.activity.onTestProgress(message);
    }
}
