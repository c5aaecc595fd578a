/*
 * Checks the settings and links: the GPS switch is saved across restarts and asks for the location
 * permission, results get a location only while GPS is on, the website link opens the site, and
 * the main content ends at the top of the ad bar.
 */
package net.belmetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Switch;

import net.belmetro.android.model.SpeedResult;
import net.belmetro.android.model.SpeedTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void gpsSwitchSurvivesARestartAndAsksForThePermission() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        ((Switch) activity.findViewById(R.id.gps_switch)).performClick();
        // One click turns GPS on from the default 0.
        assertEquals(1, activity.gpsEnabled);
        // No permission was granted, so turning GPS on must request ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        AppTestSupport.finish();

        MainActivity restarted = AppTestSupport.launch();
        assertTrue(((Switch) restarted.findViewById(R.id.gps_switch)).isChecked());
        assertEquals(1, restarted.gpsEnabled);
    }

    @Test
    public void resultCarriesTheLocationOnlyWithGpsOn() throws Exception {
        // Granted before launch, so onTestFinished may read the last known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = AppTestSupport.launch();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.15);
        location.setLongitude(17.11);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        ((Switch) activity.findViewById(R.id.gps_switch)).performClick();
        SpeedResult withGps = finishTest(activity);
        assertEquals(48.15, withGps.getLatitude(), 1e-9);
        assertEquals(17.11, withGps.getLongitude(), 1e-9);

        ((Switch) activity.findViewById(R.id.gps_switch)).performClick();
        SpeedResult withoutGps = finishTest(activity);
        // With GPS off, the coordinates stay at their initial 0.
        assertEquals(0, withoutGps.getLatitude(), 0);
        assertEquals(0, withoutGps.getLongitude(), 0);
    }

    static SpeedResult finishTest(MainActivity activity) {
        // A fresh runner gives onTestFinished a new result without running a test, and the newest
        // stored row is then read back.
        activity.speedTest = new SpeedTestRunner();
        activity.onTestFinished();
        return (SpeedResult) activity.historyDb.loadResults(0, 0).get(0);
    }

    @Test
    public void websiteLinkOpensTheWebsite() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        activity.findViewById(R.id.website_link).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link must open the site address as an ACTION_VIEW intent.
        assertEquals("http://www.speedcheck.example", intent.getDataString());
    }

    @Test
    public void mainContentEndsWhereTheAdBarBegins() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        // adHeight becomes positive once the ad bar has a height, and only then is the content's
        // bottom compared with the ad's top.
        AppTestSupport.waitFor(() -> activity.adHeight > 0, 2000);
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.main_content).getBottom() == activity.adView.getTop(), 2000);
        assertTrue(activity.adView.getTop() > 0);
    }
}
