/*
 * Unit tests of SpeedResult's bookkeeping: ping samples with a minimum and maximum, and download
 * and upload samples grouped into half-second buckets with a peak. They also cover speeds over the
 * time since each phase's start, progress percent by phase and the joined location text. The tests
 * move the recorded start and first times back instead of sleeping, so elapsed times are set
 * rather than waited for.
 */
package net.belmetro.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeedResultTest {

    @Test
    public void pingKeepsTwentySamplesAndTheMinimum() {
        SpeedResult result = new SpeedResult();
        // Values run from 50 down to 26, except a 1 at i == 22. Min 31 and max 50 show that only
        // the first 20 are kept, so the late 1 changes nothing.
        for (int i = 0; i < 25; i++) result.addPingSample(i == 22 ? 1 : 50 - i);
        assertEquals(20, result.pingSampleCount);
        assertEquals(31, result.pingMin, 0);
        assertEquals(50, result.pingMax, 0);
        assertEquals(31, result.getPing(), 0);
        // 625 is 25 calls times 25, so every call adds to the progress bytes, even after samples
        // stop being kept.
        assertEquals(25 * 25, result.getProgressBytes());
    }

    @Test
    public void downloadClosesBucketsOfHalfASecond() {
        SpeedResult result = new SpeedResult();
        result.downloadStartTime = System.currentTimeMillis() - 1000;
        // 8000 over just over 1000 ms gives a speed just under 8. The first bucket is still open,
        // so no sample is counted yet.
        result.addDownloadSample(8000);
        assertTrue(result.getDownloadSpeed() >= 7 && result.getDownloadSpeed() <= 8);
        assertEquals(0, result.downloadSampleCount);
        // Moving the bucket's first time 600 ms back makes it older than half a second. The next
        // sample closes it as 8000 + 4000, the 12000 peak, and 16000 then opens a new bucket.
        result.downloadFirstTime -= 600;
        result.addDownloadSample(4000);
        assertEquals(1, result.downloadSampleCount);
        assertEquals(12000, result.downloadPeak, 0);
        result.addDownloadSample(16000);
        assertEquals(12000, result.downloadPeak, 0);
        // 3500 is the 28000 added so far divided by 8.
        assertEquals(3500, result.getProgressBytes());
        for (int i = 0; i < 25; i++) {
            // The first pass closes the 16000 bucket as 17000, the new peak. The count stops at 20
            // even though 26 buckets close.
            result.downloadFirstTime -= 600;
            result.addDownloadSample(1000);
        }
        assertEquals(20, result.downloadSampleCount);
        assertEquals(17000, result.downloadPeak, 0);
    }

    @Test
    public void uploadSpeedIsMeasuredFromItsStart() {
        SpeedResult result = new SpeedResult();
        result.uploadStartTime = System.currentTimeMillis() - 2000;
        result.addUploadSample(24000);
        result.uploadFirstTime -= 600;
        result.addUploadSample(8000);
        // 24000 + 8000 over the 2000 ms since uploadStartTime gives 16, or just under it.
        assertTrue(result.getUploadSpeed() >= 15 && result.getUploadSpeed() <= 16);
        assertEquals(1, result.uploadSampleCount);
        assertEquals(32000, result.uploadPeak, 0);
    }

    @Test
    public void speedKeepsGrowingPastTheIntRangeOfBits() {
        SpeedResult result = new SpeedResult();
        result.downloadStartTime = result.uploadStartTime = System.currentTimeMillis() - 1000;
        for (int i = 0; i < 3; i++) {
            // Three samples of 2e9 sum to 6e9, past the int range of about 2.1e9. Over about 1000
            // ms that gives about 6e6, so the speed is expected to stay above 4e6.
            result.addDownloadSample(2e9f);
            result.addUploadSample(2e9f);
        }
        assertTrue(result.getDownloadSpeed() > 4e6f);
        assertTrue(result.getUploadSpeed() > 4e6f);
    }

    @Test
    public void progressPercentFollowsThePhase() {
        SpeedResult result = new SpeedResult();
        assertEquals(0, result.getProgressPercent());
        result.phase = "ping";
        result.pingSampleCount = 10;
        // Ping covers 0 to 10 percent, half a percent for each of its 20 samples.
        assertEquals(5, result.getProgressPercent());
        result.pingSampleCount = 20;
        assertEquals(10, result.getProgressPercent());
        result.phase = "down";
        result.downloadSampleCount = 6;
        // Download covers 10 to 55 percent and upload 55 to 100, and 6 of 20 samples is expected
        // to add 17 in each.
        assertEquals(27, result.getProgressPercent());
        result.downloadSampleCount = 20;
        assertEquals(55, result.getProgressPercent());
        result.phase = "up";
        result.uploadSampleCount = 6;
        assertEquals(72, result.getProgressPercent());
        result.uploadSampleCount = 20;
        assertEquals(100, result.getProgressPercent());
        result.finish();
        assertEquals("fin", result.phase);
        assertEquals(100, result.getProgressPercent());
        assertTrue(result.getDurationMs() >= 0);
    }

    @Test
    public void locationJoinsTheNonEmptyParts() {
        SpeedResult result = new SpeedResult();
        assertEquals("", result.formatLocation());
        result.setAddress("", "West", "", "Old Town");
        assertEquals(", West, Old Town", result.formatLocation());
        result.setAddress("SK", null, "Bratislava", "");
        assertEquals("SK, null, Bratislava", result.formatLocation());
    }
}
