/*
 * Runs one worker of a sub-test. start launches a fresh PingTask, DownloadTask or UploadTask
 * according to type, and that task's callback adapter reports back through this object. Status and
 * progress go to the shared Handler as Bundles tagged with threadId, so the receiver can tell
 * workers apart. The adapters set the matching task field to null when their task ends.
 */
package net.belmetro.android.model;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class TestThread {

    PingTask pingTask;
    DownloadTask downloadTask;
    UploadTask uploadTask;

    public String type;
    public String host;
    public int port;
    boolean finished;
    int timeoutMs;
    Handler handler;
    int threadId;

    public TestThread(Handler refHandler, String type, String host, int port, int timeoutMs, int threadId) {
        this.type = "";
        this.host = "";
        this.port = 80;
        this.finished = false;
        this.handler = refHandler;
        this.type = type;
        this.host = host;
        this.port = port;
        this.threadId = threadId;
        this.timeoutMs = timeoutMs;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void setFinished(boolean value) {
        this.finished = value;
    }

    public void start() {
        Log.d("moje", "start subtest item " + this.threadId);
        // Reset before launching, so SpeedTestRunner's all-done check waits for this run.
        this.finished = false;
        this.sendStatus("started");

        if (this.type.equals("ping")) {

            // The ping task keeps its own default timeout; only host and port are passed to it.
            this.pingTask = new PingTask();
            this.pingTask.setListener(new PingCallbackAdapter(this));
            this.pingTask.setHost(this.host);
            this.pingTask.setPort(this.port);
            // THREAD_POOL_EXECUTOR lets a sub-test's workers run in parallel instead of queuing on
            // AsyncTask's serial default executor.
            this.pingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (this.type.equals("down")) {

            this.downloadTask = new DownloadTask();
            this.downloadTask.setListener(new DownloadCallbackAdapter(this));
            this.downloadTask.setHost(this.host);
            this.downloadTask.setPort(this.port);
            this.downloadTask.setTimeoutMs(this.timeoutMs);
            // threadId is sent as the request's i parameter.
            this.downloadTask.setRequestId(this.threadId);
            this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (this.type.equals("up")) {

            this.uploadTask = new UploadTask();
            this.uploadTask.setListener(new UploadCallbackAdapter(this));
            this.uploadTask.setHost(this.host);
            this.uploadTask.setPort(this.port);
            this.uploadTask.setTimeoutMs(this.timeoutMs);
            // threadId becomes part of the upload WebSocket path.
            this.uploadTask.setTestId(this.threadId);
            this.uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    public void cancel() {
        if (this.type.equals("ping")) {
            try {
                // cancel(true) also interrupts the background thread. A task already cleared by
                // its adapter is null here, and the exception is swallowed.
                this.pingTask.cancel(true);
            } catch (Exception e) {
            }

        } else if (this.type.equals("down")) {
            try {
                this.downloadTask.cancel(true);
            } catch (Exception e) {
            }

        } else if (this.type.equals("up")) {
            try {
                this.uploadTask.cancel(true);
            } catch (Exception e) {
            }
        }
    }



    public void sendStatus(String value) {
        //send this status of the item to the UI
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("type", "speedtest");
        bundle.putInt("itemId", this.threadId);
        bundle.putString("value", value);
        msg.setData(bundle);
        this.handler.handleMessage(msg);
    }

    public void sendProgress(int attempt, float result) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("type", "speedtest");
        bundle.putString("value", "progress");
        bundle.putInt("itemId", this.threadId);
        bundle.putInt("attempt", attempt);
        // The long count from the adapters becomes a float here.
        bundle.putFloat("result", result);
        msg.setData(bundle);
        this.handler.handleMessage(msg);
    }

}
