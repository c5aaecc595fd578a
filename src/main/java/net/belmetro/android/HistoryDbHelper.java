/*
 * Keeps speed test results in a local SQLite table, test_hist, and reads them back as SpeedResult
 * objects. insertResult writes one result, first trimming the table so it holds at most 200 rows
 * after the insert, and scales each sample series to a percentage of its own peak. readResult maps
 * the row a cursor is on back into a SpeedResult, and loadResults runs a sorted query capped at 50
 * rows through it. updateTestResult later attaches an id and a faster-than figure to the row with
 * a given start time. Each method opens its own database handle for the one operation.
 */
package net.belmetro.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.belmetro.android.model.SpeedResult;

import java.util.ArrayList;

public class HistoryDbHelper extends SQLiteOpenHelper {

	/**
	 * Database "net_belmetro" at schema version 10; opening a file stored at a lower version makes
	 * the framework call onUpgrade with the old number.
	 */
	public HistoryDbHelper(Context context) {
		super(context, "net_belmetro", null, 10);
	}

	/**
	 * Builds the full current schema. Because it drops the table first, calling it on an existing
	 * database erases all history. Each sample series has 20 step columns, which insertResult
	 * fills with percentages; the gps columns are nullable reals.
	 */
	public void createTable(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS 'test_hist'");

		db.execSQL("create table test_hist("
				+ "_id integer primary key,"
				+ "ip integer,"
				+ "idserver integer not null,"
				+ "testserver text,"
				+ "utime integer,"
				+ "net_id text,"

				+ "conn_type integer,"



				+ "down_speed integer,"
				+ "down_speed_max integer,"
				+ "up_speed integer,"
				+ "up_speed_max integer,"
				+ "ping_avg integer,"
				+ "ping_min integer,"
				+ "ping_max integer,"
				+ "step_down_0 integer," // download steps
				+ "step_down_1 integer,"
				+ "step_down_2 integer,"
				+ "step_down_3 integer,"
				+ "step_down_4 integer,"
				+ "step_down_5 integer,"
				+ "step_down_6 integer,"
				+ "step_down_7 integer,"
				+ "step_down_8 integer,"
				+ "step_down_9 integer,"
				+ "step_down_10 integer,"
				+ "step_down_11 integer,"
				+ "step_down_12 integer,"
				+ "step_down_13 integer,"
				+ "step_down_14 integer,"
				+ "step_down_15 integer,"
				+ "step_down_16 integer,"
				+ "step_down_17 integer,"
				+ "step_down_18 integer,"
				+ "step_down_19 integer,"
				+ "step_up_0 integer," // upload steps
				+ "step_up_1 integer,"
				+ "step_up_2 integer,"
				+ "step_up_3 integer,"
				+ "step_up_4 integer,"
				+ "step_up_5 integer,"
				+ "step_up_6 integer,"
				+ "step_up_7 integer,"
				+ "step_up_8 integer,"
				+ "step_up_9 integer,"
				+ "step_up_10 integer,"
				+ "step_up_11 integer,"
				+ "step_up_12 integer,"
				+ "step_up_13 integer,"
				+ "step_up_14 integer,"
				+ "step_up_15 integer,"
				+ "step_up_16 integer,"
				+ "step_up_17 integer,"
				+ "step_up_18 integer,"
				+ "step_up_19 integer,"
				+ "step_ping_0 integer," // ping steps
				+ "step_ping_1 integer,"
				+ "step_ping_2 integer,"
				+ "step_ping_3 integer,"
				+ "step_ping_4 integer,"
				+ "step_ping_5 integer,"
				+ "step_ping_6 integer,"
				+ "step_ping_7 integer,"
				+ "step_ping_8 integer,"
				+ "step_ping_9 integer,"
				+ "step_ping_10 integer,"
				+ "step_ping_11 integer,"
				+ "step_ping_12 integer,"
				+ "step_ping_13 integer,"
				+ "step_ping_14 integer,"
				+ "step_ping_15 integer,"
				+ "step_ping_16 integer,"
				+ "step_ping_17 integer,"
				+ "step_ping_18 integer,"
				+ "step_ping_19 integer,"
				+ "time_used integer,"
				+ "data_used integer,"
				+ "rating integer,"
				+ "connection text,"
				+ "faster_than integer,"
				+ "public_ip text,"
				+ "lan_ip text,"
				+ "gps_lat real null,"
				+ "gps_lon real null,"
				+ "connection_type text,"
				+ "connection_subtype text,"
				+ "connection_provider text,"
				+ "connection_ssid text"
				+ ");");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database gets the full schema here directly, so onUpgrade only runs for files
		// created at an older version.
		createTable(db);
	}

	/**
	 * update schema (if it's necessary)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
		Log.d("moje", "db upgrade " + oldv + " -> " + newv);
		// The blocks are cumulative: a version 3 database runs every block below, while a version
		// 9 one runs only the last, so each step's columns are added once.
		if (oldv < 4) {
			db.execSQL("ALTER TABLE test_hist ADD COLUMN step_ping_10 integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN step_ping_11 integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN step_ping_12 integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN step_ping_13 integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN step_ping_14 integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN step_ping_15 integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN step_ping_16 integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN step_ping_17 integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN step_ping_18 integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN step_ping_19 integer");
		}
		if (oldv < 5) {
			db.execSQL("ALTER TABLE test_hist ADD COLUMN time_used integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN data_used integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN ip_lan integer");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN rating integer");
		}
		if(oldv<7) {
			db.execSQL("ALTER TABLE test_hist ADD COLUMN connection text");
		}
		if(oldv<8) {
			db.execSQL("ALTER TABLE test_hist ADD COLUMN public_ip text");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN lan_ip text");
		}
		if(oldv<9) {
			db.execSQL("ALTER TABLE test_hist ADD COLUMN faster_than integer");
		}
		if (oldv<10) {
			db.execSQL("ALTER TABLE test_hist ADD COLUMN connection_type text");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN connection_subtype text");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN connection_provider text");
			db.execSQL("ALTER TABLE test_hist ADD COLUMN connection_ssid text");
		}
	}

	/**
	 * Drop and recreate the history table
	 */
	public void recreateTable() {
		// Clears the history: createTable drops the table and builds an empty one.
		SQLiteDatabase db = this.getWritableDatabase();
		createTable(db);
		db.close();
	}

	/**
	 * Sets net_id and faster_than on every row whose utime equals the given start second; if no
	 * row matches, the table is left unchanged.
	 */
	public void updateTestResult(int utime, String id, int fasterThan) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "utime="+utime;
		
		ContentValues values = new ContentValues();
		values.put("net_id", id);
		values.put("faster_than", fasterThan);
		
		db.update("test_hist", values, where, null);
		
		db.close();
	}
	
	public void insertResult(SpeedResult sres) {
		int i;

		// The count is taken before the insert, so the trim below leaves room for the new row.
		int cnt = countResults();
		SQLiteDatabase db = this.getWritableDatabase();
		
		// delete result if history is too long
		if (cnt >= 200) {
			// Deletes the oldest cnt-200+1 rows. With 200 stored, cnt becomes 0 and one row goes,
			// so 199 remain and the new row makes 200; with 205 stored, six go.
			cnt -= 200;
			// Oldest means the lowest _id, with utime as the tie-breaker.
			db.execSQL("delete from test_hist where _id in (select _id from test_hist order by _id asc, utime asc limit "
					+ (cnt + 1) + ")");
		}

		ContentValues values = new ContentValues();	
		// Every row gets an empty ip and idserver 0; the addresses are stored in public_ip and
		// lan_ip below.
		values.put("ip", "");				
		values.put("idserver", 0);
		values.put("testserver", sres.host);
		// utime is the test's start second, and it is the key that updateTestResult matches on.
		values.put("utime", sres.startSeconds);
		// Each metric group sits in its own try, so an exception while reading one group leaves
		// only its columns unset and the rest of the row is still written.
		try {
			values.put("down_speed", sres.downloadSpeed);
			values.put("down_speed_max", sres.downloadPeak);
		} catch (Exception e) {
		}
		try {
			values.put("up_speed", sres.uploadSpeed);
			values.put("up_speed_max", sres.uploadPeak);
		} catch (Exception e) {
		}
		try {
			values.put("ping_avg", sres.ping);
			values.put("ping_min", sres.pingMin);
			values.put("ping_max", sres.pingMax);
		} catch (Exception e) {
		}
		
		values.put("gps_lat", sres.getLatitude());
		values.put("gps_lon", sres.getLongitude());
		
		values.put("time_used", sres.getDurationMs());
		values.put("data_used", sres.getProgressBytes());
		
		values.put("public_ip", sres.getIp());
		values.put("lan_ip", sres.getLanIp());
		
		values.put("rating", sres.getRating());
		
		values.put("connection_type", sres.getConnectionType());
		values.put("connection_subtype", sres.getConnectionSubtype());
		values.put("connection_provider", sres.getIsp());
		values.put("connection_ssid", sres.getConnectionSsid());
		
		// calculate normalized samples
		if (sres.downloadSampleCount > 0) {
			// Samples are scaled to percent of the series' largest value: samples 2, 5 and 10 are
			// stored as 20, 50 and 100. If the peak is 0 or less, no step columns are written.
			// Only the first sampleCount step columns get values; the rest stay null.
			float maxv = 0;
			for (i = 0; i < sres.downloadSampleCount; i++) {
				if (maxv < sres.downloadSamples[i])
					maxv = sres.downloadSamples[i];
			}
			if (maxv > 0) {
				for (i = 0; i < sres.downloadSampleCount; i++) {
					values.put(
							"step_down_" + i,
							sres.downloadSamples[i]
									/ maxv * 100.0F);
				}
			}
		}
		// Upload samples are scaled the same way as download.
		if (sres.uploadSampleCount > 0) {
			float maxv = 0;
			for (i = 0; i < sres.uploadSampleCount; i++) {
				if (maxv < sres.uploadSamples[i])
					maxv = sres.uploadSamples[i];
			}
			if (maxv > 0) {
				for (i = 0; i < sres.uploadSampleCount; i++) {
					values.put(
							"step_up_" + i,
							sres.uploadSamples[i]
									/ maxv * 100.0F);
				}
			}
		}
		// Ping samples are scaled the same way, so the stored steps show each ping relative to the
		// slowest one.
		if (sres.pingSampleCount > 0) {
			float maxv = 0;
			for (i = 0; i < sres.pingSampleCount; i++) {
				if (maxv < sres.pingSamples[i])
					maxv = sres.pingSamples[i];
			}
			if (maxv > 0) {
				for (i = 0; i < sres.pingSampleCount; i++) {
					values.put(
							"step_ping_" + i,
							sres.pingSamples[i]
									/ maxv * 100.0F);
				}
			}
		}

		// insert returns the new row id, or -1 when the row could not be inserted.
		long r = db.insert("test_hist", null, values);
		Log.d("moje", "db.insert " + r);

		db.close();
	}

	/**
	 * read result from database cursor into SpeedResult struct
	 */
	public SpeedResult readResult(Cursor result) {
		// Expects the cursor to be positioned on a row that includes every test_hist column, since
		// each column is looked up by name.
		SpeedResult hres = new SpeedResult();

		hres.rowId = result.getInt(result.getColumnIndex("_id"));
		hres.id = result.getString(result.getColumnIndex("net_id"));
		// A row not yet touched by updateTestResult may have no net_id; it becomes an empty string
		// so callers can check its length.
		if (hres.id == null)
			hres.id = "";

		hres.startSeconds = result.getInt(result.getColumnIndex("utime"));
		hres.downloadSpeed = (float) result.getDouble(result
				.getColumnIndex("down_speed"));
		hres.downloadPeak = (float) result.getDouble(result
				.getColumnIndex("down_speed_max"));
		hres.uploadSpeed = (float) result.getDouble(result
				.getColumnIndex("up_speed"));
		hres.uploadPeak = (float) result.getDouble(result
				.getColumnIndex("up_speed_max"));
		hres.ping = (float) result.getDouble(result.getColumnIndex("ping_avg"));
		hres.pingMin = (float) result.getDouble(result
				.getColumnIndex("ping_min"));
		hres.pingMax = (float) result.getDouble(result
				.getColumnIndex("ping_max"));
		
		hres.fasterThan = result.getInt(result.getColumnIndex("faster_than"));

		hres.setDurationMs(result.getInt(result.getColumnIndex("time_used")));
		hres.setProgressBytes(result.getInt(result.getColumnIndex("data_used")));
		
		hres.setLanIp(result.getString(result.getColumnIndex("lan_ip")));
		hres.setIp(result.getString(result.getColumnIndex("public_ip")));
		
		hres.setConnection(
			result.getString(result.getColumnIndex("connection_type")),
			result.getString(result.getColumnIndex("connection_subtype")),
			result.getString(result.getColumnIndex("connection_provider")),
			result.getString(result.getColumnIndex("connection_ssid"))
		); 

		hres.setLocation(result.getDouble(result.getColumnIndex("gps_lat")),result.getDouble(result.getColumnIndex("gps_lon")));

		hres.host = result.getString(result.getColumnIndex("testserver"));
		int i, ival;
		// Each series is copied in order until the first step that reads as 0, or until 20 steps.
		// A stored run of 100, 80, 0 gives two samples, and REAL percentages come back through
		// getInt as whole numbers.
		for (i = 0; i < 20; i++) {
			ival = result
					.getInt(result.getColumnIndex("step_down_" + i));
			if (ival == 0) {
				break;
			}
			hres.downloadSamples[hres.downloadSampleCount] = ival;
			hres.downloadSampleCount++;
		}
		for (i = 0; i < 20; i++) {
			ival = result.getInt(result.getColumnIndex("step_up_" + i));
			if (ival == 0) {
				break;
			}
			hres.uploadSamples[hres.uploadSampleCount] = ival;
			hres.uploadSampleCount++;
		}
		for (i = 0; i < 20; i++) {
			ival = result
					.getInt(result.getColumnIndex("step_ping_" + i));
			if (ival == 0) {
				break;
			}
			hres.pingSamples[hres.pingSampleCount] = ival;
			hres.pingSampleCount++;
		}

		return hres;
	}

	/**
	 * count results in database
	 */
	public int countResults() {
		SQLiteDatabase db = this.getReadableDatabase();
		// count(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even on
		// an empty table, which gives 0.
		Cursor res = db.rawQuery("select count(*) from test_hist", null);
		res.moveToFirst();
		int cnt = res.getInt(0);
		res.close();

		return cnt;
	}

	/**
	 * load results from database into array
	 */
	public ArrayList loadResults(int orderColumn, int orderDirection) {
		ArrayList<SpeedResult> ares = new ArrayList<SpeedResult>();

		SQLiteDatabase db = this.getReadableDatabase();

		// orderDirection 0 sorts descending; any other value sorts ascending.
		String direction = (orderDirection == 0 ? " desc" : " asc");
		// The default order is insertion order (_id, then utime). orderColumn 1, 2 and 3 replace
		// it with download speed, upload speed or average ping.
		String orderby = "_id" + direction + ", utime" + direction;
		if (orderColumn == 1) {
			orderby = "down_speed" + direction;
		} else if (orderColumn == 2) {
			orderby = "up_speed" + direction;
		} else if (orderColumn == 3) {
			orderby = "ping_avg" + direction;
		}

		// The limit "50" caps the list, so with 200 rows stored in default descending order only
		// the newest 50 are returned.
		Cursor result = db.query(
			"test_hist",
			null,
			null,
			null,
			null,
			null,
			orderby,
			"50");
		// An empty result skips the loop and returns an empty list, never null.
		if (result.getCount() > 0) {
			result.moveToFirst();
			while (!result.isAfterLast()) {
				SpeedResult hres = readResult(result);
				ares.add(hres);
				result.moveToNext();
			}
		}
		result.close();
		return ares;
	}
}
