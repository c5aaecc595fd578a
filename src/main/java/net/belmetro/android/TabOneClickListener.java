/*
 * Click listener that switches the activity to tab 1, whatever view was clicked.
 */
package net.belmetro.android;

import android.view.View;

class TabOneClickListener implements View.OnClickListener {

    TabOneClickListener (MainActivity c) {
        activity = c;
    }
    final MainActivity activity;

    @Override
    public void onClick(View v) {
        activity.switchTab(1);
    }
}
