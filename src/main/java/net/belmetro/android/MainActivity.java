/*
 * Drives the speed test screen on the main thread. onCreate wires the views and listeners,
 * restores the login and GPS setting, starts a 40 ms repaint timer and sends saveUser (only when
 * no login is stored) and initRequest through ServerRequestTask, whose replies go to the shared
 * ServerMessageHandler. After the init reply, onInitFinished schedules a one-shot retry timer and
 * checks the stored login. Each test runs on a fresh SpeedTestRunner built from the server arrays,
 * and onTestProgress feeds every progress Message to the runner and the gauge. onTestFinished adds
 * connection and location data, stores the result, shows the result panel and reports it with
 * storeTest, and fading the panel out starts the next test.
 */
package net.belmetro.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import net.belmetro.android.model.SpeedResult;
import net.belmetro.android.model.SpeedTestRunner;
import net.belmetro.android.view.ResultRowView;
import net.belmetro.android.view.SpeedoMeterView;
import net.belmetro.android.view.TestResultView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;

/**
 * The speed test screen: the gauge and the result panel on the test tab, the past results on the
 * history tab, the server and account texts, the GPS setting, the website link and the ad bar.
 */
public class MainActivity extends Activity {

    /**
     * Set in onCreate to the activity created last, so a newer screen replaces an older one here.
     */
    static MainActivity instance;
    static Context appContext;

    int autoStartCount = 0;
    /**
     * Stays 0 in this class; SettingsTest waits for it to become positive once the ad bar has a
     * height.
     */
    int adHeight = 0;
    AdView adView;
    /**
     * The result panel, which openSection shows at full opacity or fades out.
     */
    View fadeView;
    LinearLayout moreLayout;
    /**
     * 1 means GPS is on and any other value counts as off; it mirrors the "gps" preference and the
     * switch.
     */
    int gpsEnabled = 0;

    /**
     * Number of filled entries in the three parallel server arrays below, where entry i of each
     * array describes the same server; the arrays hold at most 50.
     */
    int serverCount = 0;
    String[] serverHosts = new String[50];
    String[] serverNames = new String[50];
    int[] serverPorts = new int[50];
    /**
     * The server shown by updateServerViews.
     */
    String hostname = "";
    String serverName = "";
    int serverPort = 80;

    /**
     * 0 means no confirmed account; updateUserViews shows the login only when this is above 0.
     */
    int userId = 0;
    /**
     * Copied into each finished result as its IP, as it stands at finish time.
     */
    String userIp = "";
    String userLogin = "";
    String userPassword = "";

    /**
     * Replaced by a new runner at every test start, so the gauge and the result always follow the
     * newest run.
     */
    SpeedTestRunner speedTest;
    HistoryDbHelper historyDb;
    SpeedResult lastResult;

    ServerMessageHandler handler;
    SpeedoMeterView gauge;
    TestResultView resultView;
    LinearLayout historyList;
    TextView serverText;
    TextView userText;
    Timer updateTimer;
    Timer retryTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = getApplicationContext();
        setContentView(R.layout.activity_main);

        gauge = findViewById(R.id.gauge);
        resultView = findViewById(R.id.result_view);
        historyList = findViewById(R.id.history_list);
        serverText = findViewById(R.id.server_text);
        userText = findViewById(R.id.user_text);
        fadeView = findViewById(R.id.result_panel);

        // Every listener gets this activity and calls back into it.
        findViewById(R.id.tab_test).setOnClickListener(new TabZeroClickListener(this));
        findViewById(R.id.tab_history).setOnClickListener(new TabOneClickListener(this));
        findViewById(R.id.new_test_button).setOnClickListener(new FirstTabClickListener(this));
        findViewById(R.id.more_button).setOnClickListener(new ResultMoreClickListener(this));
        findViewById(R.id.share_button).setOnClickListener(new ShareClickListener(this));
        findViewById(R.id.website_link).setOnClickListener(new OpenUrlClickListener(this));

        // The same "PREFERENCE" file holds gps, user_login and user_passwd; saveSetting writes
        // gps.
        SharedPreferences preferences = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        gpsEnabled = preferences.getInt("gps", 0);
        Switch gpsSwitch = findViewById(R.id.gps_switch);
        gpsSwitch.setChecked(gpsEnabled == 1);
        gpsSwitch.setOnCheckedChangeListener(new GpsCheckedListener(this));

        // Units 0 is used for the gauge, the result view and every history row alike.
        gauge.setSettingUnits(0);
        gauge.setMainActivity(this);
        resultView.setSettingUnits(0);
        resultView.setMainActivity(this);

        // The database and handler must exist before the first serverRequest below, because each
        // ServerRequestTask captures the handler when it is constructed.
        historyDb = new HistoryDbHelper(this);
        handler = new ServerMessageHandler(this);

        adView = findViewById(R.id.ad_view);
        adView.setAdListener(new AdLayoutListener(this));
        adView.loadAd();

        // UpdateTimerTask runs first after 40 ms and then every 40 ms on the Timer's own thread,
        // not the main thread; onDestroy cancels it.
        updateTimer = new Timer();
        updateTimer.schedule(new UpdateTimerTask(this), 40, 40);

        userLogin = preferences.getString("user_login", "");
        userPassword = preferences.getString("user_passwd", "");
        updateUserViews();

        // Without a stored login, saveUser goes out before initRequest, and the serial executor
        // makes its reply arrive first as well.
        if (userLogin.length() == 0) {
            serverRequest("saveUser", "");
        }
        serverRequest("initRequest", "");
    }

    @Override
    protected void onDestroy() {
        // Both timers are cancelled and the runner stopped before the superclass call; retryTimer
        // is still null when onInitFinished never ran.
        updateTimer.cancel();
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        if (speedTest != null) {
            speedTest.stop();
        }
        super.onDestroy();
    }

    /** Sends one request to the main server; its reply reaches the handler. */
    void serverRequest(String type, String query) {
        // The host comes from the main_url string resource; type and query become the path and the
        // query string.
        new ServerRequestTask(handler, getString(R.string.main_url), type, query).execute();
    }

    static String encode(String value) {
        // Null becomes an empty string, and "a b&c" becomes "a+b%26c"; an encoding failure also
        // yields an empty string.
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** A fresh runner: one step per server, then the ping, download and upload sub-tests. */
    public void applyServerList() {
        // Steps are added in list order, one per server from index 0 to serverCount - 1, before
        // the three sub-tests.
        speedTest = new SpeedTestRunner();
        speedTest.setHandler(handler);
        for (int i = 0; i < serverCount; i++) {
            speedTest.addStep(serverHosts[i], serverPorts[i], 0);
        }
        speedTest.addSubTest("ping", 1, 5000);
        speedTest.addSubTest("down", 4, 10000);
        speedTest.addSubTest("up", 4, 10000);
    }

    public void updateServerViews() {
        // Shows the server name followed by its hostname in parentheses; call it again after
        // either value changes.
        serverText.setText(serverName + " (" + hostname + ")");
    }

    public void onInitFinished() {
        // A reply that comes after onDestroy schedules nothing: RetryRunnable counts on the newest instance.
        if (isDestroyed()) return;
        // One-shot: RetryTimerTask runs once, 1000 ms after the init reply, on the Timer's thread.
        retryTimer = new Timer();
        retryTimer.schedule(new RetryTimerTask(this), 1000);

        // Only a stored login is checked, with both the login and the password URL-encoded into
        // the query.
        if (userLogin != null && userLogin.length() > 0) {
            serverRequest("checkUser", "login=" + encode(userLogin) + "&passwd=" + encode(userPassword));
        }
    }

    /** Starts a test with a fresh runner. */
    public void runScheduledTask() {
        // Without servers no runner is built and nothing starts, so speedTest keeps its previous
        // value.
        if (serverCount == 0) return;
        // A new runner each time means a finished run's result is never reused; ResultTest checks
        // that the next result is a different object.
        applyServerList();
        speedTest.start();
        gauge.setResult(speedTest.result);
        // -1 is the value the gauge gets in every phase other than down and up, as in
        // onTestProgress.
        gauge.setValue(-1);
        gauge.invalidate();
    }

    public void onTimerTick() {
        gauge.invalidateThrottled();
    }

    public void onTestProgress(Message msg) {
        Bundle data = msg.getData();
        // The sample goes into the runner first, so speedTest.result below already includes it.
        speedTest.onSample(data.getInt("itemId"), data.getInt("attempt"), data.getFloat("result"));

        SpeedResult result = speedTest.result;
        gauge.setResult(result);
        if (result.phase.equals("down")) {
            // Speeds are multiplied by 8 and truncated, so a downloadSpeed of 1250.9 shows as
            // 10007.
            gauge.setValue((int) (result.downloadSpeed * 8));
        } else if (result.phase.equals("up")) {
            gauge.setValue((int) (result.uploadSpeed * 8));
        } else {
            gauge.setValue(-1);
        }
        gauge.invalidateThrottled();
    }

    public void onTestFinished() {
        SpeedResult result = speedTest.result;

        // Each part of the connection info falls back to an empty string when its source is null:
        // no active network, no telephony service or no Wi-Fi info.
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        WifiInfo wifi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        result.setConnection(
                network == null ? "" : network.getTypeName(),
                network == null ? "" : network.getSubtypeName(),
                telephony == null ? "" : telephony.getNetworkOperatorName(),
                wifi == null ? "" : wifi.getSSID());
        result.setIp(userIp);
        result.setLanIp(lanIp());

        // A location is attached only while the switch is on and the permission is granted, trying
        // GPS first and then the network provider; without either fix the result keeps its earlier
        // coordinates.
        if (gpsEnabled == 1
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locations = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                result.setLocation(location.getLatitude(), location.getLongitude());
            }
        }

        // The result is stored before it is shown or reported, so the history tab lists it even if
        // the storeTest request later fails.
        historyDb.insertResult(result);
        lastResult = result;
        resultView.setResult(result);
        // The detail texts are filled next: 12345 ms is shown through formatNumber(12.345, 3) and
        // 4000000 bytes through formatNumber(4.0, 3).
        resultView.invalidate();

        ((TextView) findViewById(R.id.more_ip)).setText(getString(R.string.result_ip, result.getIp()));
        ((TextView) findViewById(R.id.more_lan_ip)).setText(getString(R.string.result_lan_ip, result.getLanIp()));
        ((TextView) findViewById(R.id.more_connection)).setText(getString(R.string.result_connection,
                result.getConnectionType(), result.getConnectionSubtype(), result.getIsp(), result.getConnectionSsid()));
        ((TextView) findViewById(R.id.more_time)).setText(getString(R.string.result_time_used,
                formatNumber(result.getDurationMs() / 1000f, 3)));
        ((TextView) findViewById(R.id.more_data)).setText(getString(R.string.result_data_used,
                formatNumber(result.getProgressBytes() / 1000000f, 3)));
        // Every new result starts with its details collapsed, the detail block hidden and its
        // button block shown; ResultTest expects the more button to swap these.
        moreLayout = findViewById(R.id.resultMore);
        moreLayout.setVisibility(View.GONE);
        moreLayout = findViewById(R.id.resultMoreBtnBlk);
        moreLayout.setVisibility(View.VISIBLE);

        openSection(1);

        // The numbers go into the query as Java prints them and only the host is URL-encoded; the
        // reply reaches the handler like any other.
        serverRequest("storeTest", "user_id=" + userId
                + "&utime=" + result.startSeconds
                + "&down=" + result.getDownloadSpeed()
                + "&up=" + result.getUploadSpeed()
                + "&ping=" + result.getPing()
                + "&server=" + encode(result.host)
                + "&lat=" + result.getLatitude()
                + "&lon=" + result.getLongitude());
    }

    /** The device's first non-loopback IPv4 address, or an empty string. */
    static String lanIp() {
        // Interfaces and their addresses are scanned in the order the system lists them and the
        // first non-loopback IPv4 address wins; any exception while listing ends the search with
        // an empty string.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /** 1 shows the result panel over the gauge, 0 fades it out. */
    public void openSection(int section) {
        // Alpha is reset to 1 because an earlier fade leaves the view at 0.
        if (section == 1) {
            fadeView.setAlpha(1.0f);
            fadeView.setVisibility(View.VISIBLE);
        } else {
            // Any value other than 1 fades the panel; its visibility is not changed here.
            fadeView.animate().alpha(0).setListener(new HideAnimationListener(this));
        }
    }

    public void onFadeOutFinished() {
        // The next test starts only after the fade, through runScheduledTask.
        runScheduledTask();
    }

    /** 0 shows the test tab, 1 the history tab. */
    public void switchTab(int tab) {
        // A value other than 0 or 1 hides both tabs.
        findViewById(R.id.test_tab).setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.history_tab).setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        if (tab == 1) {
            // The list is rebuilt every time the history tab is shown, so it includes results
            // stored since the last visit.
            fillHistory();
        }
    }

    void fillHistory() {
        // Old rows are removed first so that refilling never duplicates them.
        historyList.removeAllViews();
        // (0, 0) loads by start time, newest first, as HistoryDbHelperTest expects.
        ArrayList<SpeedResult> results = historyDb.loadResults(0, 0);
        // Rows are 60 dp tall, which is 120 px at density 2.
        int rowHeight = Math.round(60 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < results.size(); i++) {
            ResultRowView row = new ResultRowView(this, null);
            row.setSpeedResult(results.get(i));
            row.setSettingUnits(0);
            // The rows at odd positions, the second, the fourth and so on, are highlighted to
            // stripe the list.
            row.setHighlighted(i % 2 == 1);
            historyList.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single menu item uses Menu.FIRST as its id, which onOptionsItemSelected matches.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.history_clear);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            // Nothing is cleared until the user confirms; HistoryTest expects cancel to keep every
            // row.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.history_clear_confirm)
                    .setPositiveButton(android.R.string.ok, new ActionDialogListener(this))
                    .setNegativeButton(android.R.string.cancel, new NoOpDialogListener(this))
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDialogConfirmed() {
        // The table is recreated rather than its rows deleted, and the list is then refilled, so
        // it ends empty.
        historyDb.recreateTable();
        fillHistory();
    }

    public void saveSetting(String name) {
        SharedPreferences.Editor editor = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit();
        // Only "gps" is handled, and any other name applies an empty edit; the field must already
        // hold the new value, because that value is what gets written.
        if (name.equals("gps")) {
            editor.putInt("gps", gpsEnabled);
            // The permission is requested, with request code 1, only when GPS is turned on without
            // it.
            if (gpsEnabled == 1
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
        editor.apply();
    }

    public void openUrl(String url) {
        // Any URL is handed to the system as a view intent; SettingsTest expects the website link
        // to open the site address.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public String formatNumber(float value, int digits) {
        // Needs the gauge from onCreate; the share text and the detail lines use this same
        // formatting.
        return gauge.formatValue(value, digits);
    }

    public void onUserChecked(int id) {
        // Only stores the id; updateUserViews must run for it to be shown.
        userId = id;
    }

    public void updateUserViews() {
        if (userId > 0) {
            userText.setText(userLogin + " (" + userId + ")");
        } else {
            userText.setText(R.string.user_none);
        }
    }
}
