/*
 * Holds one sub-test's settings and its TestThreads, and starts or cancels them together. The
 * constructor builds threadCount TestThreads numbered from 0, all aimed at names[0] and ports[0],
 * so every worker of a sub-test uses the first step. setThreadCount may lower the count before
 * startThreads runs. Only counts up to the constructor's value have TestThread objects behind
 * them.
 */
package net.belmetro.android.model;

import android.os.Handler;
import android.util.Log;

public class SubTest {

    final int maxThreads = 10;
    final int maxThreadCapacity = 10;


    public String type;
    public String[] names;
    public int[] ports;

    public int threadCount;
    public int timeoutMs;

    public TestThread[] threads;

    public boolean started;

    Handler handler;

    public SubTest(Handler refHandler, String type, String[] names, int[] ports, int threadCount, int timeoutMs) {
        this.type = "";
        this.names = new String[maxThreadCapacity];
        this.ports = new int[maxThreadCapacity];
        this.threadCount = 0;
        this.timeoutMs = 0;
        // Holds at most maxThreads = 10 workers; a threadCount above 10 makes the constructor loop
        // run past the array.
        this.threads = new TestThread[maxThreads];

        this.started = false;

        this.handler = refHandler;
        this.type = type;
        // These are the caller's arrays, not copies, and they replace the ones allocated above.
        this.names = names;
        this.ports = ports;
        this.threadCount = threadCount;
        this.timeoutMs = timeoutMs;

        for (int i = 0; i < this.threadCount; i++) {
            this.threads[i] = new TestThread(this.handler, this.type, this.names[0], this.ports[0], this.timeoutMs, i);
        }
    }


    public void cancelThreads() {
        //on a timeout of the running step, cancel its tasks
        for (int i = 0; i < this.threadCount; i++) this.threads[i].cancel();
    }

    public int getThreadCount() {
        return this.threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void startThreads() {
        Log.d("moje", "SpeedTestSubTestItem start this.threads " + this.threadCount + " type " + this.type);
        for (int i = 0; i < this.threadCount; i++) {
            this.threads[i].start();
        }
    }



}
