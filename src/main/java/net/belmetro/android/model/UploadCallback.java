/*
 * Receives upload progress as (id, bytes) and the final success or failure from an UploadTask.
 */
package net.belmetro.android.model;

public interface UploadCallback {

    void onProgress(long id, long count);

    void onFinished();

    void onFailed();
}
