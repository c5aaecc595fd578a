/*
 * Receives ping progress as (message number, average round trip) and the final success or failure
 * from a PingTask.
 */
package net.belmetro.android.model;

public interface PingCallback {

    void onProgress(long id, long count);

    void onFinished();

    void onFailed();
}
