/*
 * Dialog button listener with an empty click handler, so pressing its button runs no app code.
 */
package net.belmetro.android;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    NoOpDialogListener (MainActivity c) {
        activity = c;
    }

    final MainActivity activity;
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
