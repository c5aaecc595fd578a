/*
 * Measures upload by streaming a random 15000-byte payload over a WebSocket until timeoutMs has
 * passed, keeping only a few chunks unacknowledged at a time. The send loop and UploadListener
 * share currentTime, ackedChunks and totalElapsed under lock. The loop sends and waits when it
 * gets too far ahead, while the listener counts each acknowledgement, resets currentTime to -1 and
 * wakes the loop. Reaching the time limit is success. A wait that ends without an acknowledgement,
 * or a connection error, returns false, and finish maps the outcome to onFinished or onFailed.
 */
package net.belmetro.android.model;

import android.os.AsyncTask;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.util.Random;

public class UploadTask extends AsyncTask<Void, Long, Boolean> {

    private UploadCallback listener;
    private String host = "";
    private int port = 80;
    private int testId = 0;
    /**
     * Serves both as the total upload duration and as the longest wait for an acknowledgement.
     */
    private int timeoutMs = 5000;

    final Object lock = new Object();
    int messageCount = 0;
    long totalElapsed = 0;
    /**
     * Set at the top of each loop pass; it becomes -1 once the listener sees an acknowledgement
     * after that.
     */
    long currentTime;
    private long startTime;
    private byte[] payload = new byte[15000];
    private int sentChunks = 0;
    int ackedChunks = 0;
    private int windowSize = 2;

    @Override
    protected Boolean doInBackground(Void... params) {
        return upload(params);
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

    public void setListener(UploadCallback callback) {
        this.listener = callback;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setTimeoutMs(int value) {
        this.timeoutMs = value;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    protected Boolean upload(Void... params) {

        // The same random bytes are sent in every chunk.
        new Random().nextBytes(this.payload);
        this.startTime = System.currentTimeMillis();

        Boolean result = false;

        try {
            String url = "ws://" + host + ":" + port + "/wsup-" + this.testId;
            Log.d("moje", "up urlstring " + url);
            WebSocket ws = new WebSocketFactory().createSocket(url);
            ws.addHeader("Origin", "http://www.speedcheck.example");
            ws.addListener(new UploadListener(this));
            ws.connect();
            this.totalElapsed = 0;
            while (true) {
                this.currentTime = System.currentTimeMillis();

                //if we are running longer than Timeout stop upload
                if (this.currentTime > this.startTime + timeoutMs) {
                    // Hitting the time limit is the normal end and leads to a result of true.
                    ws.disconnect();
                    break;
                }

                synchronized (this.lock) {
                    this.messageCount++;
                    this.sentChunks++;
                    ws.sendBinary(this.payload);

                    // Waits only when more than windowSize chunks are unacknowledged. With
                    // ackedChunks at 0, the first two sends go straight through and the third (3 >
                    // 0 + 2) waits.
                    if (this.sentChunks > (this.ackedChunks + this.windowSize)) {
                        // Wait for the specified amount of time after sending unless we receive feedback that the message has been echoed
                        try {

                            this.lock.wait(timeoutMs);
                            // A value still positive means no acknowledgement arrived during the
                            // wait, since the listener would have set it to -1.
                            if (this.currentTime > 0) {
                                //The message was not echoed within the timeout period
                                ws.disconnect();
                                return false;
                            }

                        } catch (InterruptedException ignore) {}
                    }
                }
            }

            result = true;

        } catch (WebSocketException e) {
            return false;
        } catch (IOException e) {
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
