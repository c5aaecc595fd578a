/*
 * Click listener that shows the extra result details block and hides the block holding the button.
 */
package net.belmetro.android;

import android.view.View;
import android.widget.LinearLayout;

class ResultMoreClickListener implements View.OnClickListener {

    ResultMoreClickListener (MainActivity c) {
        activity = c;
    }
    final MainActivity activity;
    @Override
    public void onClick(View v) {
        activity.moreLayout = activity.findViewById(R.id.resultMore);
        activity.moreLayout.setVisibility(View.VISIBLE);
        // moreLayout is reused for both views, so it ends up pointing at the hidden button block.
        activity.moreLayout = activity.findViewById(R.id.resultMoreBtnBlk);
        activity.moreLayout.setVisibility(View.GONE);
    }
}
