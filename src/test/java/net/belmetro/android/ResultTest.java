/*
 * Runs one whole test against SpeedCheckServer and follows the finished result: it must be stored
 * with the id and fasterThan it gets later, the detail block must open, the share text must carry
 * the speeds and the result image link, and the new test button must start a fresh run.
 */
package net.belmetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import net.belmetro.android.model.SpeedResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void finishedRunIsStoredSharedDetailedAndFollowedByANewTest() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        // No test is started here; the first run must begin and finish on its own within 60 s.
        AppTestSupport.waitFor(() -> activity.lastResult != null, 60000);
        SpeedResult result = activity.lastResult;
        // The id is filled in after the result is shown, so the test waits for it separately.
        AppTestSupport.waitFor(() -> result.id.length() > 0, 10000);

        SpeedResult stored = (SpeedResult) activity.historyDb.loadResults(0, 0).get(0);
        assertEquals(result.id, stored.id);
        assertEquals(result.fasterThan, stored.fasterThan);
        assertEquals(result.startSeconds, stored.startSeconds);
        assertEquals("127.0.0.1", stored.getIp());

        activity.findViewById(R.id.more_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resultMore).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.resultMoreBtnBlk).getVisibility());

        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The download is divided by 1000 before formatting, so 20000 appears as the gauge's
        // 3-digit form of 20 followed by Mbps.
        assertTrue(text, text.contains(activity.formatNumber(result.getDownloadSpeed() / 1000f, 3) + " Mbps"));
        assertTrue(text, text.contains(activity.formatNumber(result.getPing(), 2) + " ms"));
        assertTrue(text, text.contains("http://www.speedcheck.example/rs/" + result.id + ".png"));

        activity.findViewById(R.id.new_test_button).performClick();
        AppTestSupport.waitFor(() -> activity.fadeView.getVisibility() == View.GONE, 5000);
        // A different result object shows that runScheduledTask built a new runner.
        assertNotSame(result, activity.speedTest.result);
        AppTestSupport.waitFor(() -> activity.speedTest.result.getPing() > 0, 10000);
    }
}
