/*
 * Forwards a DownloadTask's callbacks to its owning TestThread. Progress becomes a progress
 * message, and completion or failure becomes a status message. Either ending also clears the
 * thread's downloadTask reference, so a later cancel finds nothing to stop.
 */
package net.belmetro.android.model;

class DownloadCallbackAdapter implements DownloadCallback {
    final TestThread thread;

    DownloadCallbackAdapter(TestThread thread) {
        this.thread = thread;
    }

    @Override
    public void onProgress(long progress, long count) {
        thread.sendProgress((int) progress, count);
    }

    @Override
    public void onFinished() {
        thread.sendStatus("subtestfinished");
        thread.downloadTask = null;
    }

    @Override
    public void onFailed() {
        thread.sendStatus("fail");
        thread.downloadTask = null;
    }
}
