/*
 * Drives the history tab through the activity: rows inserted directly into the database appear
 * newest first, the clear dialog's cancel keeps them, its OK empties both the list and the table,
 * and the test tab comes back afterwards.
 */
package net.belmetro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import net.belmetro.android.model.SpeedResult;
import net.belmetro.android.view.ResultRowView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void historyTabShowsRowsNewestFirstAndTheDialogClearsThem() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        // Inserted after launch but before the tab is opened, so the list is filled from them.
        activity.historyDb.insertResult(result(1700000000, 20000));
        activity.historyDb.insertResult(result(1700086400, 30000));

        // After the click the test tab must be hidden and the list filled from the database.
        activity.findViewById(R.id.tab_history).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.test_tab).getVisibility());
        LinearLayout list = activity.historyList;
        assertEquals(2, list.getChildCount());
        assertEquals(1700086400, ((ResultRowView) list.getChildAt(0)).getSpeedResult().getStartSeconds());
        assertEquals(1700000000, ((ResultRowView) list.getChildAt(1)).getSpeedResult().getStartSeconds());
        // Waits for layout so the rows have a real size before the dialog opens.
        AppTestSupport.waitFor(() -> list.getChildAt(1).getHeight() > 0, 2000);

        clearHistory(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getChildCount());
        assertEquals(2, activity.historyDb.countResults());
        clearHistory(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getChildCount());
        assertEquals(0, activity.historyDb.countResults());

        activity.findViewById(R.id.tab_test).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.test_tab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.history_tab).getVisibility());
    }

    static void clearHistory(MainActivity activity, int button) throws InterruptedException {
        // Selects the Menu.FIRST item, presses the given button on the newest dialog and waits
        // until it closes.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppTestSupport.waitFor(() -> !dialog.isShowing(), 2000);
    }

    static SpeedResult result(int startSeconds, float download) {
        SpeedResult result = new SpeedResult();
        result.startSeconds = startSeconds;
        result.downloadSpeed = download;
        // A download of 20000 gives an upload of 10000 and a ping of 20.
        result.uploadSpeed = download / 2;
        result.ping = download / 1000;
        return result;
    }
}
