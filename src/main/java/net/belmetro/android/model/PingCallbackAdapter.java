/*
 * Forwards a PingTask's callbacks to its owning TestThread as progress or status messages. Either
 * ending also clears the thread's pingTask reference, so a later cancel has no task to stop.
 */
package net.belmetro.android.model;

class PingCallbackAdapter implements PingCallback {
    final TestThread thread;

    PingCallbackAdapter(TestThread thread) {
        this.thread = thread;
    }

    @Override
    public void onProgress(long progress, long count) {
        thread.sendProgress((int) progress, count);
    }

    @Override
    public void onFinished() {
        thread.sendStatus("subtestfinished");
        thread.pingTask = null;
    }

    @Override
    public void onFailed() {
        thread.sendStatus("fail");
        thread.pingTask = null;
    }
}
