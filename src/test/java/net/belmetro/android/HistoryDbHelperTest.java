/*
 * Checks HistoryDbHelper directly against the Robolectric application context: a round trip of
 * every stored field, the cap of 200 rows, the order codes of loadResults, and an upgrade from a
 * version 3 table that keeps its rows.
 */
package net.belmetro.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.belmetro.android.model.SpeedResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryDbHelperTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readResultGivesBackWhatInsertResultStored() {
        HistoryDbHelper db = new HistoryDbHelper(context);
        // Host, duration, bytes, addresses, connection, location and two ping samples are all set,
        // so that each column's round trip is checked.
        SpeedResult result = HistoryTest.result(1700000000, 20000);
        result.setHost("test1.speedcheck.example");
        result.setDurationMs(12345);
        result.setProgressBytes(4000000);
        result.setIp("203.0.113.5");
        result.setLanIp("192.168.1.20");
        // The SSID keeps its quotes and is expected back exactly as given.
        result.setConnection("WIFI", "", "Operator", "\"home\"");
        result.setLocation(48.5, 17.25);
        result.pingSamples[0] = 20;
        result.pingSamples[1] = 40;
        result.pingSampleCount = 2;
        db.insertResult(result);

        SpeedResult read = (SpeedResult) db.loadResults(0, 0).get(0);
        assertEquals("test1.speedcheck.example", read.host);
        assertEquals(12345, read.getDurationMs());
        assertEquals(4000000, read.getProgressBytes());
        assertEquals("203.0.113.5", read.getIp());
        assertEquals("192.168.1.20", read.getLanIp());
        assertEquals("WIFI", read.getConnectionType());
        assertEquals("Operator", read.getIsp());
        assertEquals("\"home\"", read.getConnectionSsid());
        assertEquals(48.5, read.getLatitude(), 0);
        assertEquals(17.25, read.getLongitude(), 0);
        assertEquals(2, read.pingSampleCount);
        assertEquals(50, read.pingSamples[0], 0);
        assertEquals(100, read.pingSamples[1], 0);
        // No download samples were set, so none come back.
        assertEquals(0, read.downloadSampleCount);
    }

    @Test
    public void historyKeepsTheNewest200Rows() {
        HistoryDbHelper db = new HistoryDbHelper(context);
        // Rows with start times 1 to 201, one more than the cap.
        for (int i = 1; i <= 201; i++) {
            db.insertResult(HistoryTest.result(i, i));
        }
        assertEquals(200, db.countResults());
        // (0, 1) loads oldest first: the first row has start time 2, so the row with start time 1
        // was dropped, and a single load returns 50 rows.
        ArrayList<?> oldestFirst = db.loadResults(0, 1);
        assertEquals(2, ((SpeedResult) oldestFirst.get(0)).startSeconds);
        assertEquals(50, oldestFirst.size());
    }

    @Test
    public void resultsLoadInEachOrder() {
        HistoryDbHelper db = new HistoryDbHelper(context);
        // Rows as (start, download, upload, ping): 1 is (300, 10, 30), 2 is (100, 30, 20) and 3 is
        // (200, 20, 10).
        db.insertResult(result(1, 300, 10, 30));
        db.insertResult(result(2, 100, 30, 20));
        db.insertResult(result(3, 200, 20, 10));
        // The first argument picks the sort key and the second the direction, 0 descending and 1
        // ascending: time descending gives 3, 2, 1; time ascending 1, 2, 3; download descending 1,
        // 3, 2; upload ascending 1, 3, 2; ping ascending 3, 2, 1.
        assertOrder(db.loadResults(0, 0), 3, 2, 1);
        assertOrder(db.loadResults(0, 1), 1, 2, 3);
        assertOrder(db.loadResults(1, 0), 1, 3, 2);
        assertOrder(db.loadResults(2, 1), 1, 3, 2);
        assertOrder(db.loadResults(3, 1), 3, 2, 1);
    }

    @Test
    public void version3DatabaseUpgradesWithItsRows() {
        // The version 3 layout: the summary columns plus 20 download, 20 upload and 10 ping step
        // columns.
        StringBuilder columns = new StringBuilder("_id integer primary key, ip integer, idserver integer not null,"
                + " testserver text, utime integer, net_id text, conn_type integer, down_speed integer,"
                + " down_speed_max integer, up_speed integer, up_speed_max integer, ping_avg integer,"
                + " ping_min integer, ping_max integer, gps_lat real null, gps_lon real null");
        for (int i = 0; i < 20; i++) columns.append(", step_down_").append(i).append(" integer");
        for (int i = 0; i < 20; i++) columns.append(", step_up_").append(i).append(" integer");
        for (int i = 0; i < 10; i++) columns.append(", step_ping_").append(i).append(" integer");
        // Written directly through SQLiteDatabase under the name net_belmetro and marked as
        // version 3 before the helper opens it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("net_belmetro"), null);
        old.execSQL("create table test_hist(" + columns + ")");
        old.execSQL("insert into test_hist (idserver, testserver, utime, down_speed) values (0, 'old', 1600000000, 5000)");
        old.setVersion(3);
        old.close();

        // Opening the helper must upgrade to version 10, keep the old row's host and download
        // speed, and accept new inserts next to that row.
        HistoryDbHelper db = new HistoryDbHelper(context);
        SpeedResult read = (SpeedResult) db.loadResults(0, 0).get(0);
        assertEquals(10, db.getReadableDatabase().getVersion());
        assertEquals("old", read.host);
        assertEquals(5000, read.getDownloadSpeed(), 0);
        db.insertResult(HistoryTest.result(1700000000, 1));
        assertEquals(2, db.countResults());
    }

    static SpeedResult result(int startSeconds, float download, float upload, float ping) {
        // Starts from HistoryTest's row and overrides upload and ping, so each sort key gives a
        // different order.
        SpeedResult result = HistoryTest.result(startSeconds, download);
        result.uploadSpeed = upload;
        result.ping = ping;
        return result;
    }

    static void assertOrder(ArrayList<?> results, int... startSeconds) {
        for (int i = 0; i < startSeconds.length; i++) {
            assertEquals(startSeconds[i], ((SpeedResult) results.get(i)).startSeconds);
        }
    }
}
