/*
 * Builds a plain-text share message from the activity's last result and opens the system chooser
 * with it. Download, upload and ping appear only when they are positive. A result image link
 * appears only when the result has an id. A store link to this app's package always ends the text.
 */
package net.belmetro.android;

import android.content.Intent;
import android.view.View;

class ShareClickListener implements View.OnClickListener {

    ShareClickListener (MainActivity c) {
        activity = c;
    }

    final MainActivity activity;
    @Override
    public void onClick(View v) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject));

        String msg = activity.getString(R.string.share_text) + "\n";
        if (activity.lastResult.getDownloadSpeed() > 0) {
            // The speed is divided by 1000 before the Mbps label, so a stored 25400 is passed on
            // as 25.4 and formatted with argument 3.
            msg += activity.getString(R.string.test_down) + ": " + activity.formatNumber(
                    activity.lastResult.getDownloadSpeed() / 1000f, 3
            ) + " Mbps\n";
        }
        if (activity.lastResult.getUploadSpeed() > 0) {
            msg += activity.getString(R.string.test_up) + ": " + activity.formatNumber(
                    activity.lastResult.getUploadSpeed() / 1000f, 3
            ) + " Mbps\n";
        }
        if (activity.lastResult.getPing() > 0) {
            msg += activity.getString(R.string.test_ping) + ": " + activity.formatNumber(
                    activity.lastResult.getPing(), 2
            ) + " ms\n";
        }

        // An empty id, which readResult gives for rows without a net_id, leaves out the image
        // link.
        if (activity.lastResult.id.length() > 0) {
            msg += "http://" + activity.getResources()
                    .getString(R.string.main_url) + "/rs/" + activity.lastResult.id + ".png\n";
        }
        msg+="\n";

        // The package name comes from the running app, so the store link follows whatever package
        // the app is built as.
        msg += "https://play.google.com/store/apps/details?id="+activity.getApplicationContext().getPackageName();

        shareIntent.putExtra(Intent.EXTRA_TEXT, msg + "\n");
        // createChooser makes the user pick the target app each time instead of using a default.
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_apptitle)));
    }

}
