/*
 * Drives a speed test as a sequence of sub-tests (ping, download, upload) and collects their
 * samples into a SpeedResult. Setup order matters: call setHandler, then addStep, then addSubTest,
 * because each SubTest captures the handler and builds its TestThreads from the first step's name
 * and port when it is constructed. start runs the sub-tests one at a time, each watched by a
 * Timer. A sub-test ends when onThreadFinished sees all its threads done, or when the watchdog or
 * stop cancels it and sends "forcestop". advanceSubTest then starts the next sub-test or finishes
 * the result.
 */
package net.belmetro.android.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;

public class SpeedTestRunner {

    final int stepCapacity = 10;
    final int subTestCapacity = 10;

    public SpeedResult result;

    /**
     * steps, stepNames and stepPorts share an index. stepNames and stepPorts are passed to every
     * SubTest as the same array objects.
     */
    TestStep[] steps = new TestStep[stepCapacity];
    int stepCount = 0;

    String[] stepNames = new String[stepCapacity];
    int[] stepPorts = new int[stepCapacity];

    SubTest[] subTests = new SubTest[subTestCapacity];

    int subTestCount = 0;
    int currentSubTest = 0;

    boolean running = true;

    Handler handler;
    Timer timer;

    public String getCurrentType() {
        // Bounded by array capacity, not subTestCount. An index past capacity gives null, while an
        // empty slot gives "" through the caught exception.
        if (this.currentSubTest > this.subTests.length - 1) {
            return null;
        } else {
            String result = "";
            try {
                result = this.subTests[this.currentSubTest].type;
            } catch (Exception e) {

            }
            return result;
        }
    }

    public SpeedTestRunner() {
        this.reset();
    }

    public void reset() {
        this.currentSubTest = 0;
        this.result = new SpeedResult();
    }

    public void setHandler(Handler refHandler) {
        this.handler = refHandler;
    }

    public void addStep(String name, int port, int size) {
        // Steps beyond the ten-slot capacity are ignored, and subTests have the same limit.
        if (this.stepCount < this.stepCapacity) {
            this.steps[this.stepCount] = new TestStep();
            this.steps[this.stepCount].name = name;
            this.steps[this.stepCount].port = port;
            this.steps[this.stepCount].size = size;

            this.stepNames[this.stepCount] = name;
            this.stepPorts[this.stepCount] = port;


            this.stepCount++;
        }
    }

    public void addSubTest(String type, int threads, int timeoutMs) {
        if (this.subTestCount < this.subTestCapacity) {
            this.subTests[this.subTestCount] = new SubTest(this.handler, type, this.stepNames, this.stepPorts, threads, timeoutMs);
            this.subTestCount++;
        }
    }

    public void start() {
        this.running = true;
        this.result = new SpeedResult();
        // Requires at least one step; the result's host is the first step's name.
        this.result.setHost(this.steps[0].name);
        this.startNextSubTest();
    }

    /**
     * Clears running first, so that advanceSubTest, reached through the "forcestop" that cancelling
     * the current sub-test sends, starts no other one.
     */
    public void stop() {
        this.running = false;
        this.onTimeout(this.currentSubTest);
        if (this.timer != null) this.timer.cancel();
    }

    public void startNextSubTest() {
        this.sendStatus("startNextSubTest " + this.subTests[this.currentSubTest].type);
        // On the first call timer is still null, and the resulting exception is swallowed.
        try {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        } catch (Exception e) {}

        this.timer = new Timer();
        // The watchdog fires a third later than the sub-test's own timeout; for example, 10000 ms
        // gives (int)(10000 * 1.33) = 13300 ms.
        this.timer.schedule(new TimeoutTask(this), (int)(this.subTests[this.currentSubTest].timeoutMs * 1.33f));

        if (this.subTests[this.currentSubTest].type.equals("down"))
            this.result.markDownloadStart();

        if (this.subTests[this.currentSubTest].type.equals("up"))
            this.result.markUploadStart();


        //ping above 250 ms or no ping: 1 thread, ping above 125 ms: at most 2 threads
        float threshold = 250;
        // Until ping samples exist the ping is 0, so sub-tests run with one thread, and truncation
        // also treats a ping below 1 ms as 0. For example, a ping of 180 cuts 4 threads to 2, and
        // a ping of 300 cuts any count to 1.
        if ((this.result.getPing() > threshold) || ((int) this.result.getPing() == 0.0)) {
            this.subTests[this.currentSubTest].setThreadCount(1);
        } else {
            if ((this.result.getPing() > (threshold / 2f)) && (this.subTests[this.currentSubTest].getThreadCount() > 2))
                this.subTests[this.currentSubTest].setThreadCount(2);
        }

        // The thread count only ever shrinks here, so it stays within the TestThread objects the
        // SubTest constructor created.
        this.subTests[this.currentSubTest].startThreads();
    }

    public void onTimeout(int actualTestId) {

        //if actual running subtest to which timeout belong is still active
        if (actualTestId == this.currentSubTest) {
            try {
                this.subTests[this.currentSubTest].cancelThreads();
                //send to UI to hide progress if no progress done
                this.sendStatus("forcestop");
            } catch (Exception e) {}
        }
    }

    public void proceed() {
        this.advanceSubTest();
    }

    public void onThreadFinished(int actualThreadId) {
        try {
            // Any exception, such as a thread id past the array, is swallowed, and the sub-test
            // then does not advance.
            this.subTests[this.currentSubTest].threads[actualThreadId].setFinished(true);

            Log.d("moje", "subTestFinishedThread actualSubTest " + this.currentSubTest + ", thred " + actualThreadId);
            //check if all threads are finished
            boolean allThreadsDone = true;
            // Only the first threadCount threads are checked, matching the number startThreads
            // launched.
            for (int i = 0; i < this.subTests[this.currentSubTest].threadCount; i++) {
                if (!this.subTests[this.currentSubTest].threads[i].isFinished()) {
                    allThreadsDone = false;
                    break;
                }
            }



            if (allThreadsDone) {
                Log.d("moje", "subTestFinishedThread subTestFinished()");
                this.advanceSubTest();
            }
        } catch (Exception e) {}
    }


    public void advanceSubTest() {
        // The index moves even when the test is not running, so after stop, onSample and
        // getCurrentType look at the following slot.
        this.currentSubTest++;

        if (this.running) {

            if (this.currentSubTest < this.subTestCount) {
                Log.d("moje2", "start next sub test");
                startNextSubTest();
            } else {
                this.running = false;
                // Cancelling the watchdog here keeps it from firing after the test has finished.
                this.timer.cancel();
                this.result.finish();
                Log.d("moje2", "finished");
                this.sendStatus("finished");
            }
        }
    }




    public void sendStatus(String value) {
        //send this status to the UI
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("type", "speedtest");
        bundle.putString("value", value);
        msg.setData(bundle);
        // handleMessage is a direct call, so the handler runs on the calling thread (a Timer
        // thread or the main thread) rather than through a message queue.
        this.handler.handleMessage(msg);
    }



    /**
     * Routes a sample by the current sub-test type. Download and upload values are multiplied by 8
     * before they are stored; ping values are stored as given.
     */
    public void onSample(float itemId, float attempt, float val) {
        // instanceof is false for an empty slot, so a null SubTest is skipped.
        if ((this.currentSubTest < this.subTests.length) && (this.subTests[this.currentSubTest] instanceof SubTest)) {
            if (this.subTests[this.currentSubTest].type.equals("ping")) {
                this.result.addPingSample(val);
            } else {
                if (this.subTests[this.currentSubTest].type.equals("down")) {
                    this.result.addDownloadSample(val * 8);
                } else {
                    if (this.subTests[this.currentSubTest].type.equals("up")) {
                        this.result.addUploadSample(val * 8);
                    }
                }
            }
        }
    }

}
