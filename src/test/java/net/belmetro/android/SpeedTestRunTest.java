/*
 * Robolectric tests of MainActivity's whole speed-test flow, each launching the activity through
 * AppTestSupport and finishing it afterwards. One waits for the automatic first run and checks its
 * result and result panel. The other swaps in a runner aimed at a local socket that never replies
 * and expects the run to still end.
 */
package net.belmetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.belmetro.android.model.SpeedResult;
import net.belmetro.android.model.SpeedTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void firstTestRunsPingDownloadAndUploadToTheResultPanel() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        AppTestSupport.waitFor(() -> activity.lastResult != null, 60000);
        SpeedResult result = activity.lastResult;
        assertTrue(result.getPing() > 0);
        assertTrue(result.getDownloadSpeed() > 0);
        assertTrue(result.getUploadSpeed() > 0);
        assertEquals(View.VISIBLE, activity.fadeView.getVisibility());
        assertEquals(result, activity.resultView.result);
    }

    @Test
    public void runAgainstAServerThatNeverAnswersEndsThroughTheWatchdog() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        // The init reply makes a fresh runner, so this one is set once init is done.
        AppTestSupport.waitFor(() -> activity.serverCount > 0, 10000);
        activity.autoStartCount = 1;
        // Port 0 binds a free port, and nothing ever calls accept or writes, so the system queues
        // the runner's connections but they get no reply.
        try (ServerSocket silent = new ServerSocket(0)) {
            SpeedTestRunner runner = new SpeedTestRunner();
            runner.setHandler(activity.handler);
            runner.addStep("127.0.0.1", silent.getLocalPort(), 0);
            runner.addSubTest("ping", 1, 300);
            runner.addSubTest("down", 2, 300);
            runner.addSubTest("up", 2, 300);
            activity.speedTest = runner;
            runner.start();
            // This is an identity check, so the wait ends only when the activity has taken this
            // runner's own result object, not one from an earlier run.
            AppTestSupport.waitFor(() -> activity.lastResult == runner.result, 10000);
        }
        assertEquals("fin", activity.lastResult.phase);
        assertEquals(0, activity.lastResult.getDownloadSpeed(), 0);
        assertEquals(View.VISIBLE, activity.fadeView.getVisibility());
    }
}
