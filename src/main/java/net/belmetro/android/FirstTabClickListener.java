/*
 * Click listener that opens section 0 on the activity, whatever view was clicked.
 */
package net.belmetro.android;

import android.view.View;

class FirstTabClickListener implements View.OnClickListener {
    FirstTabClickListener (MainActivity c) {
        activity = c;
    }

    final MainActivity activity;
    @Override
    public void onClick(View v) {
        activity.openSection(0);
    }
}
