/*
 * Fetches one API reply over HTTP on a background thread, turns the top-level JSON object into a
 * Bundle and delivers it on the main thread. The constructor builds the URL, doInBackground does
 * the network and parsing work, and onPostExecute passes the Bundle on.
 */
package net.belmetro.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * Asks the main server for one request type and hands the JSON reply, as a Bundle with its type, to
 * the handler. Runs on the serial executor, so replies come in the order of the requests. A failed
 * request sends nothing.
 */
class ServerRequestTask extends AsyncTask<Void, Void, Bundle> {
    final Handler handler;
    final String type;
    final String url;

    ServerRequestTask(Handler handler, String mainUrl, String type, String query) {
        this.handler = handler;
        this.type = type;
        this.url = "http://" + mainUrl + "/api/" + type + (query.length() > 0 ? "?" + query : "");
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A connect or read taking over 10 s throws and, like any other failure including a
            // body that is not a JSON object, ends in null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            JSONObject reply = new JSONObject(body.toString("UTF-8"));
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = reply.get(key);
                // Only JSON integers stay ints; every other value, such as 1.5, a boolean, a
                // nested object or JSON null, is stored in string form, e.g. "1.5" or "null".
                if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else {
                    bundle.putString(key, String.valueOf(value));
                }
            }
            // Written last, so a reply key named type is overwritten.
            bundle.putString("type", type);
            return bundle;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bundle bundle) {
        if (bundle != null) {
            Message msg = new Message();
            msg.setData(bundle);
            // Called directly, so the handler runs synchronously inside onPostExecute rather than
            // through the message queue.
            handler.handleMessage(msg);
        }
    }
}
