/*
 * Click listener that switches the activity to tab 0, whatever view was clicked.
 */
package net.belmetro.android;

import android.view.View;

class TabZeroClickListener implements View.OnClickListener {

    TabZeroClickListener (MainActivity c) {
        activity = c;
    }

    final MainActivity activity;
    @Override
    public void onClick(View v) {
        activity.switchTab(0);
    }
}
