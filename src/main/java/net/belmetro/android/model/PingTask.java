/*
 * Measures round-trip time over a WebSocket by sending twenty numbered text messages one at a time
 * and timing each echo. The background loop and PingListener share lastSentTime, sentCount and
 * totalRtt under lock. The loop records the send time and waits, while the listener adds the
 * elapsed time, publishes the running average and resets lastSentTime before waking the loop. A
 * message not echoed within timeoutMs, or any connection error, ends the task with false, which
 * finish turns into onFailed.
 */
package net.belmetro.android.model;

import android.os.AsyncTask;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;

public class PingTask extends AsyncTask<Void, Long, Boolean> {

    private PingCallback listener;
    private String host = "";
    private int port = 80;
    private int timeoutMs = 5000;

    final Object lock = new Object();
    int sentCount = 0;
    /**
     * Send time of the message awaiting its echo, or -1 once the listener has seen that echo.
     */
    long lastSentTime;
    long totalRtt = 0;

    @Override
    protected Boolean doInBackground(Void... params) {
        return ping(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finish(result);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        reportProgress(progress);
    }

    // lets the socket listener publish progress of this task
    void postProgress(Long... values) {
        publishProgress(values);
    }

    public void setListener(PingCallback callback) {
        listener = callback;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    protected Boolean ping(Void... params) {
        Boolean result = false;
        try {
            String url = "ws://" + host + ":" + port + "/wsping";
            Log.d("moje", "ping urlstring " + url);
            WebSocket ws = new WebSocketFactory().createSocket(url);
            ws.addHeader("Origin", "http://www.speedcheck.example");
            ws.addListener(new PingListener(this));
            ws.connect();

            /*
             Send twenty numbered messages, each one after the
             previous one was echoed.
             */
            totalRtt = 0;
            for (int i = 0; i < 20; i++) {
                synchronized (lock) {
                    lastSentTime = System.currentTimeMillis();
                    // Counts 1 to 20. PingListener divides totalRtt by it to get the average it
                    // reports.
                    sentCount = i + 1;
                    ws.sendText("" + sentCount);

                    // Wait for the specified amount of time after sending
                    // unless we receive feedback that the message has
                    // been echoed.
                    try {
                        // wait releases lock, so the listener can update the shared fields only
                        // while the loop is here. The call returns on notifyAll or after
                        // timeoutMs.
                        lock.wait(timeoutMs);
                        // A positive value means the listener never reset it, so no echo arrived
                        // before the wait ended.
                        if (lastSentTime > 0) {
                            // The message was not echoed within the timeout
                            // period.
                            ws.disconnect();
                            return false;
                        }
                    } catch (InterruptedException ignore) {
                    }
                }
            }
            // Reached only after all twenty echoes arrived in time.
            ws.disconnect();
            result = true;
        }
        catch (WebSocketException e) {
            return false;
        }
        catch (IOException e) {
            return false;
        }
        return result;
    }

    protected void reportProgress(Long... values) {
        if (listener != null) {
            listener.onProgress(values[0], values[1]);
        }
    }

    protected void finish(Boolean result) {
        if (listener != null) {
            if (result) {
                listener.onFinished();
            } else {
                listener.onFailed();
            }

            listener = null;
        }
    }
}
