/*
 * Switch listener that stores the GPS choice on the activity as 1 or 0, then asks the activity to
 * persist the "gps" setting.
 */
package net.belmetro.android;

import android.widget.CompoundButton;

class GpsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    GpsCheckedListener (MainActivity c) {
        activity = c;
    }
    final MainActivity activity;
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) activity.gpsEnabled = 1;
        else activity.gpsEnabled = 0;

        // Runs after the field is set, so the value saved is the new one.
        activity.saveSetting("gps");
    }
}
