/*
 * Performs one HTTP download in the background and reports how many bytes each read returned.
 * TestThread configures it through the setters and then executes it. doInBackground reads the
 * response body in 4096-byte chunks and publishes each chunk's size. onPostExecute turns the
 * boolean outcome into onFinished or onFailed on the listener. A cancelled task never reaches
 * onPostExecute, so its listener hears neither outcome.
 */
package net.belmetro.android.model;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Long, Boolean> {

    private DownloadCallback listener;
    private String host = "";
    private int port = 80;
    private int requestId = 0;
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    private int timeoutMs = 5000;
    private int counter = 0;

    @Override
    protected Boolean doInBackground(Void... params) {
        return download(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finish(result);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        reportProgress(progress);
    }

    public void setListener(DownloadCallback callback) {
        listener = callback;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setTimeoutMs(int value) {
        timeoutMs = value;
    }

    public void setRequestId(int id) {
        requestId = id;
    }

    public void setPort(int port) {
        this.port = port;
    }

    protected Boolean download(Void... params) {
        try {

            // i carries the request id and s a random integer from 0 to 999999, so repeated
            // requests from the same worker differ in their query string.
            String urlString = "http://" + host + ":" + port + "/data-down.png?i=" + requestId + "&s=" + Long.toString(Math.round(Math.random() * 999999));
            System.out.println("moje request " + requestId + ": " + urlString);
            if (urlString.length() > 0) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(timeoutMs);
                    urlConnection.setReadTimeout(timeoutMs);
                    InputStream in = urlConnection.getInputStream();

                    int BUFFER_SIZE = 4096;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count = -1;
                    // Loops until read returns -1 at end of stream. Each pass may return fewer
                    // than 4096 bytes; for example, a 9192-byte body could arrive as 4096, 4096
                    // and 1000.
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            in.close();
                            return null;
                        }
                        // The first value is always 0 and the second is this read's byte count.
                        // onProgressUpdate hands them to the listener as (id, count).
                        publishProgress(0L, (long) count);
                    }
                    in.close();
                    /* Return boolean to signal completion. */
                    return true;
                } catch (MalformedURLException e) {
                } catch (IOException e) {
                }
                // the connection is only closed here after a failed transfer
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception e) {}
        // Reached after any exception, such as a malformed URL or a connect or read timeout, so
        // every such case ends in onFailed.
        return false;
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

            // Dropping the reference makes any further finish call a no-op.
            listener = null;
        }
    }
}
