package net.belmetro.android;

import android.view.View;

class OpenUrlClickListener implements View.OnClickListener {
    OpenUrlClickListener (MainActivity c) {
        activity = c;
    }

    final MainActivity activity;

    @Override
    public void onClick(View v) {
        activity.openUrl("http://" + activity.getString(
                R.string.main_url)
        );
    }

}
