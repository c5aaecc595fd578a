/*
 * Treats every text message on the upload WebSocket as an acknowledgement. Holding UploadTask's
 * lock, it adds the time since the current send to totalElapsed and publishes a fixed 15000-byte
 * progress step. It then resets currentTime to -1, counts the acknowledgement and wakes the send
 * loop.
 */
package net.belmetro.android.model;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;

class UploadListener extends WebSocketAdapter {
    final UploadTask task;

    UploadListener(UploadTask task) {
        this.task = task;
    }

    @Override
    public void onTextMessage(WebSocket webSocket, String text) {
        synchronized (this.task.lock) {
            long delta = (System.currentTimeMillis() - this.task.currentTime);
            this.task.totalElapsed += delta;
            this.task.postProgress(0L, 15000L);
            Log.i("UpTest", text + " (" + delta + ")");
            this.task.currentTime = -1;
            this.task.ackedChunks += 1;

            //notify the send loop that a message has been received
            this.task.lock.notifyAll();
        }

    }

}
