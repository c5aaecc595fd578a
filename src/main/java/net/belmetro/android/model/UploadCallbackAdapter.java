/*
 * Forwards an UploadTask's callbacks to its owning TestThread as progress or status messages.
 * Either ending also clears the thread's uploadTask reference, so a later cancel has no task to
 * stop.
 */
package net.belmetro.android.model;

class UploadCallbackAdapter implements UploadCallback {
    final TestThread thread;

    UploadCallbackAdapter(TestThread thread) {
        this.thread = thread;
    }

    @Override
    public void onProgress(long progress, long count) {
        thread.sendProgress((int) progress, count);
    }

    @Override
    public void onFinished() {
        thread.sendStatus("subtestfinished");
        thread.uploadTask = null;
    }

    @Override
    public void onFailed() {
        thread.sendStatus("fail");
        thread.uploadTask = null;
    }
}
