/*
 * Robolectric tests of SpeedTestRunner's control flow and of TestThread's failure paths. The
 * runner tests call advanceSubTest, onThreadFinished and onTimeout by hand, while a Recorder
 * collects each status the runner sends to its handler. The failure tests start a real TestThread
 * against local sockets that refuse, stay silent or never echo, and expect exactly "started" then
 * "fail".
 */
package net.belmetro.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoWSD;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunnerTest {

    /** Records each status; with a runner set, "forcestop" moves it on as the app's handler does. */
    static class Recorder extends Handler {
        final List<String> values = new ArrayList<>();
        SpeedTestRunner runner;

        Recorder() {
            // Bound to the main looper, so the Recorder handles messages on the test thread
            // whenever Robolectric runs that looper.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            String value = msg.getData().getString("value");
            values.add(value);
            // Only the timeout test sets runner, so that a forced stop carries the runner on to
            // the next subtest. The other tests leave it null and just record.
            if (runner != null && value.equals("forcestop")) runner.proceed();
        }
    }

    static SpeedTestRunner runner(Recorder recorder, String... types) {
        SpeedTestRunner runner = new SpeedTestRunner();
        runner.setHandler(recorder);
        runner.addStep("first.example", 8080, 0);
        runner.addStep("second.example", 8081, 0);
        // Each type becomes one subtest whose 4 threads are built up front, threads[3] included.
        for (String type : types) runner.addSubTest(type, 4, 60000);
        return runner;
    }

    @Test
    public void threadCountFollowsThePing() {
        Recorder recorder = new Recorder();
        SpeedTestRunner runner = runner(recorder, "idle", "idle", "idle", "idle");
        runner.start();
        // The first subtest starts before any ping is known and gets one thread. Later subtests
        // are sized from result.ping: 251 gives 1, 126 gives 2 and 125 gives all 4.
        assertEquals(1, runner.subTests[0].getThreadCount());
        runner.result.ping = 251;
        runner.advanceSubTest();
        assertEquals(1, runner.subTests[1].getThreadCount());
        runner.result.ping = 126;
        runner.advanceSubTest();
        assertEquals(2, runner.subTests[2].getThreadCount());
        runner.result.ping = 125;
        runner.advanceSubTest();
        assertEquals(4, runner.subTests[3].getThreadCount());
        runner.stop();
    }

    @Test
    public void subTestsRunInOrderOnceEveryThreadIsDone() {
        Recorder recorder = new Recorder();
        SpeedTestRunner runner = runner(recorder, "a", "b");
        // Threads exist as soon as the subtest is added, before start, and thread 3 is expected to
        // use the first step.
        TestThread thread = runner.subTests[0].threads[3];
        assertEquals("first.example", thread.host);
        assertEquals(8080, thread.port);

        runner.start();
        assertEquals("a", runner.getCurrentType());
        runner.result.ping = 10;
        // "a" started with one thread, so a single finished thread ends it. "b" then gets 4
        // threads from the ping of 10.
        runner.onThreadFinished(0);
        assertEquals("b", runner.getCurrentType());
        for (int i = 0; i < 3; i++) runner.onThreadFinished(i);
        assertFalse(recorder.values.contains("finished"));
        // Only the fourth distinct thread ends the last subtest, which sends "finished" and sets
        // the phase to "fin".
        runner.onThreadFinished(3);
        assertEquals("finished", recorder.values.get(recorder.values.size() - 1));
        assertEquals("fin", runner.result.phase);

        // A second run of the same runner waits for every thread again.
        recorder.values.clear();
        runner.reset();
        runner.start();
        runner.result.ping = 10;
        runner.onThreadFinished(0);
        // The first call ends "a". The second counts as thread 0 of "b", leaving three of its
        // threads to go.
        runner.onThreadFinished(0);
        assertEquals("b", runner.getCurrentType());
        assertFalse(recorder.values.contains("finished"));
        runner.stop();
    }

    @Test
    public void timeoutActsOnlyForTheCurrentSubTestAndStopStartsNoOther() {
        Recorder recorder = new Recorder();
        SpeedTestRunner runner = runner(recorder, "a", "b");
        recorder.runner = runner;
        runner.start();
        // Index 1 is not the running subtest, so the call is ignored and no forcestop is sent.
        runner.onTimeout(1);
        assertFalse(recorder.values.contains("forcestop"));
        // The current subtest's timeout sends "forcestop", and the Recorder answers it with
        // proceed, which moves the runner on to "b".
        runner.onTimeout(0);
        assertEquals("b", runner.getCurrentType());
        recorder.values.clear();
        runner.stop();
        // Only "forcestop" is recorded, so the stop is not followed by another subtest, although
        // the Recorder answers it with proceed.
        assertEquals(List.of("forcestop"), recorder.values);
    }

    @Test
    public void refusedOrSilentConnectionFailsTheThread() throws Exception {
        int port;
        // The socket is closed on leaving the block, so nothing listens on the port and
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        for (String type : new String[]{"ping", "down", "up"}) assertFails(type, port);
        try (ServerSocket silent = new ServerSocket(0)) {
            // The bound socket never accepts or writes, so the download thread has to give up on
            // its own.
            assertFails("down", silent.getLocalPort());
        }
    }

    @Test
    public void pingWithoutAnEchoFailsAndClosesItsSocket() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        // Port 0 picks a free port. The WebSocket accepts the connection but ignores every frame,
        // so pings are never echoed, and onClose releases the latch once the connection closes.
        NanoWSD silent = new NanoWSD(0) {
            @Override
            protected WebSocket openWebSocket(IHTTPSession session) {
                return new WebSocket(session) {
                    @Override
                    protected void onOpen() {
                    }

                    @Override
                    protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                        closed.countDown();
                    }

                    @Override
                    protected void onMessage(WebSocketFrame frame) {
                    }

                    @Override
                    protected void onPong(WebSocketFrame frame) {
                    }

                    @Override
                    protected void onException(IOException exception) {
                    }
                };
            }
        };
        // A timeout of 0 leaves the server's sockets with no read timeout, and true runs its
        // threads as daemons.
        silent.start(0, true);
        try {
            assertFails("ping", silent.getListeningPort());
            // Allows up to 5 s for the server to see the connection close after the thread has
            // failed.
            assertTrue(closed.await(5, TimeUnit.SECONDS));
        } finally {
            silent.stop();
        }
    }

    static void assertFails(String type, int port) throws InterruptedException {
        // A fresh Recorder per call keeps the values to this thread's statuses only.
        Recorder recorder = new Recorder();
        new TestThread(recorder, type, "127.0.0.1", port, 1000, 0).start();
        long deadline = System.currentTimeMillis() + 10000;
        // Sleeps and idles the main looper 10 ms at a time so the thread's posts reach the
        // Recorder, until "fail" arrives or 10 s pass.
        while (!recorder.values.contains("fail") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The type is the assertion message, so a failure names which kind of thread broke.
        assertEquals(type, List.of("started", "fail"), recorder.values);
    }
}
