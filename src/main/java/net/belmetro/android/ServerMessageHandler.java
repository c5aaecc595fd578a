/*
 * Applies messages whose Bundle carries a "type" and a "value" to the activity. initRequest fills
 * the server tables and selects the first server. speedtest events drive the running test; the
 * finish and progress events are posted to the UI thread through runnables. checkUser saves or
 * clears the stored login, using the credentials the last saveUser message set. storeTest attaches
 * the returned id and faster-than figure to both the history row and the current result. Messages
 * without a type are ignored.
 */
package net.belmetro.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class ServerMessageHandler extends Handler {
    ServerMessageHandler (MainActivity c) {
        activity = c;
    }
    final MainActivity activity;
    @Override
    public void handleMessage(Message msg) {
        String type = msg.getData().getString("type");
        String v = msg.getData().getString("value");

        // v is null when the message has no value, so v.equals throws here; the catch lets
        // handling continue.
        try {
            if (!v.equals("progress")) {
                Log.d("moje", "msg: type: " + type + " - value: " + v + " item id "+msg.getData().getInt("itemId")+" attempt "+msg.getData().getInt("attempt"));
            }
        } catch (Exception e) {
        }

        if (type!=null) {
            if (type.equals("initRequest")) {
                activity.serverCount = msg.getData().getInt("server_count");
                // No more than 50 servers are copied. A count of 0 or less copies none, and index
                // 0 below then keeps whatever the arrays already held.
                if (activity.serverCount > 50) activity.serverCount = 50;

                if (activity.serverCount > 0) {
                    for (int i=0; i < activity.serverCount; i++) {
                        activity.serverHosts[i] = msg.getData().getString("hostname_" + i);
                        activity.serverNames[i] = msg.getData().getString("servername_" + i);
                        activity.serverPorts[i] = msg.getData().getInt("port_" + i);
                        // A missing or zero port defaults to 80.
                        if (activity.serverPorts[i] == 0) activity.serverPorts[i] = 80;
                    }
                }

                // The first listed server becomes the current one.
                activity.hostname = activity.serverHosts[0];
                activity.serverName = activity.serverNames[0];
                activity.serverPort = activity.serverPorts[0];

                // A user_id that is missing or 0 leaves the existing userId unchanged.
                if (msg.getData().getInt("user_id") > 0) {
                    activity.userId = msg.getData().getInt("user_id");
                }

                System.out.println("moje hostname: " + activity.hostname);

                activity.userIp  = msg.getData().getString("user_ip");

                // These three calls come after all the fields above are set, so they see the new
                // server and user values.
                activity.applyServerList();

                activity.updateServerViews();
                activity.onInitFinished();
            } else if (type.equals("speedtest")) {
                if (v.equals("finished")) activity.runOnUiThread(new FinishedRunnable(this));
                else if (v.equals("subtestfinished")) {
                    // subtestfinished and forcestop call into speedTest directly on the handler's
                    // thread instead of posting to the UI thread.
                    activity.speedTest.onThreadFinished(msg.getData().getInt("itemId"));
                } else if (v.equals("started")) activity.runOnUiThread(new StartedRunnable(this));
                else if (v.equals("forcestop")) {
                    Log.d("moje", "forcestop");
                    activity.speedTest.proceed();
                } else if (v.equals("progress")) activity.runOnUiThread(new ProgressRunnable(this, msg));
            } else if (type.equals("checkUser")) {
                if (msg.getData().getInt("user_id") > 0) {
                    activity.userId = msg.getData().getInt("user_id");

                    Log.d("moje", "userlogin checkUser "+activity.userId);

                    // A positive id counts as a successful check: the login and password saved by
                    // the last saveUser message are stored with apply, which writes in the
                    // background.
                    MainActivity.appContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                            .putString("user_login", activity.userLogin)
                            .putString("user_passwd", activity.userPassword)
                            .apply();
                    activity.onUserChecked(msg.getData().getInt("user_id"));
                } else {
                    // Otherwise any stored login is removed, and commit writes the change
                    // synchronously.
                    MainActivity.appContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                            .remove("user_login")
                            .remove("user_passwd")
                            .commit();

                    activity.onUserChecked(0);
                }
                activity.updateUserViews();
            } else if (type.equals("saveUser")) {
                this.activity.userLogin = msg.getData().getString("login");
                this.activity.userPassword = msg.getData().getString("passwd");
            } else if (type.equals("storeTest")) {

                // update record in history
                activity.historyDb.updateTestResult(msg.getData().getInt("result_utime"), msg.getData().getString("result_id"), msg.getData().getInt("result_fasterthan"));

                // The history row is matched by result_utime, so that value must equal the start
                // second insertResult stored; the current result is updated as well so that
                // sharing can use the new id.
                activity.speedTest.result.setId(msg.getData().getString("result_id"));
                activity.speedTest.result.setFasterThan(msg.getData().getInt("result_fasterthan"));
            }
        }
    }
}
