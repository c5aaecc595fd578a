/*
 * Launches the activity against SpeedCheckServer and checks startup: the main views get a size,
 * the init reply fills the server text, a new account is created and stored, a stored login is
 * kept, and an unknown login is dropped. Each test ends with AppTestSupport.finish in tearDown, so
 * the next launch starts fresh.
 */
package net.belmetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    @Test
    public void startLaysOutTheScreenAndCreatesAnAccount() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        assertLaidOut(activity, R.id.tab_test, R.id.tab_history, R.id.gauge);
        // The result panel is opened first so that its view can be laid out.
        activity.openSection(1);
        assertLaidOut(activity, R.id.result_view);
        activity.findViewById(R.id.tab_history).performClick();
        assertLaidOut(activity, R.id.history_tab);

        // A stored login shows the saveUser reply was handled, and because requests run in order
        // the init reply has arrived by then too.
        AppTestSupport.waitFor(() -> preferences().getString("user_login", null) != null, 10000);
        assertEquals("Test server one", activity.serverName);
        assertTrue(activity.serverText.getText().toString().contains("Test server one"));
        assertTrue(activity.userId > 0);
        assertTrue(activity.userText.getText().toString().contains(activity.userLogin));
    }

    @Test
    public void storedLoginIsCheckedAndKeptOnTheNextStart() throws Exception {
        AppTestSupport.launch();
        AppTestSupport.waitFor(() -> preferences().getString("user_login", null) != null, 10000);
        String login = preferences().getString("user_login", null);
        // Finishing before the second launch leaves only the stored preferences to carry the login
        // across.
        AppTestSupport.finish();

        MainActivity second = AppTestSupport.launch();
        assertEquals(login, second.userLogin);
        AppTestSupport.waitFor(() -> second.userId > 0, 10000);
        assertEquals(login, preferences().getString("user_login", null));
    }

    @Test
    public void unknownStoredLoginIsRemoved() throws Exception {
        // commit writes synchronously, so the launch below already reads the unknown login.
        preferences().edit().putString("user_login", "nobody").putString("user_passwd", "wrong").commit();
        MainActivity activity = AppTestSupport.launch();
        AppTestSupport.waitFor(() -> preferences().getString("user_login", null) == null, 10000);
        assertEquals(0, activity.userId);
        assertNull(preferences().getString("user_passwd", null));
    }

    static void assertLaidOut(MainActivity activity, int... ids) throws InterruptedException {
        for (int id : ids) {
            View view = activity.findViewById(id);
            // Each view gets up to 2 s of looper time; a zero width or height after that fails the
            // test.
            AppTestSupport.waitFor(() -> view.getWidth() > 0 && view.getHeight() > 0, 2000);
        }
    }
}
