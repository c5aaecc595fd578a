package net.belmetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.belmetro.android.model.SpeedResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void firstTestRunsPingDownloadAndUploadToTheResultPanel() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        long start = System.currentTimeMillis();
        AppTestSupport.waitFor(() -> activity.lastResult != null, 60000);
        System.out.println("run took " + (System.currentTimeMillis() - start));
        SpeedResult result = activity.lastResult;
        System.out.println("ping " + result.getPing() + " down " + result.getDownloadSpeed() + " up " + result.getUploadSpeed() + " bytes " + result.getProgressBytes());
        assertTrue(result.getPing() > 0);
        assertTrue(result.getDownloadSpeed() > 0);
        assertTrue(result.getUploadSpeed() > 0);
        assertEquals(View.VISIBLE, activity.fadeView.getVisibility());
    }
}
