/*
 * Receives the progress, completion and failure notifications that a DownloadTask delivers on the
 * main thread.
 */
package net.belmetro.android.model;

public interface DownloadCallback {

    void onProgress(long id, long count);

    void onFinished();

    void onFailed();
}
