/*
 * Handles each echo on the ping WebSocket, on the socket library's thread. Holding PingTask's
 * lock, it adds the time since the last send to the running total and publishes the average so
 * far. It then resets lastSentTime to -1, which the send loop reads as "answered".
 */
package net.belmetro.android.model;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;

class PingListener extends WebSocketAdapter {
    final PingTask pingTask;

    PingListener(PingTask pingTask) {
        this.pingTask = pingTask;
    }

    @Override
    public void onTextMessage(WebSocket webSocket, String text) {
        synchronized (pingTask.lock) {
            long delta = (System.currentTimeMillis() - pingTask.lastSentTime);
            pingTask.totalRtt += delta;
            // Integer average over the messages sent so far; for example, round trips of 30 and 50
            // ms give 80 / 2 = 40.
            long roundtrip = (pingTask.totalRtt / pingTask.sentCount);

            pingTask.postProgress((long) pingTask.sentCount, roundtrip);
            Log.i("PingTest", text + " (" + delta + ")");
            pingTask.lastSentTime = -1;

            // Notify the send loop that a message has been received.
            pingTask.lock.notifyAll();
        }
    }
}
