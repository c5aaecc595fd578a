/*
 * Dialog button listener that forwards a press of any button to the activity's onDialogConfirmed,
 * ignoring which button was pressed.
 */
package net.belmetro.android;

import android.content.DialogInterface;

class ActionDialogListener implements DialogInterface.OnClickListener {
    ActionDialogListener (MainActivity c) {
        activity = c;
    }
    final MainActivity activity;
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onDialogConfirmed();
    }
}
