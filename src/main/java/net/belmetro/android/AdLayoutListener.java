/*
 * Ad listener that, once an ad has loaded, records the ad view's height on the activity and
 * shrinks the main content area so that it and the ad together fill the main layout.
 */
package net.belmetro.android;

import android.support.design.widget.CoordinatorLayout;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

class AdLayoutListener extends com.google.android.gms.ads.AdListener {
    AdLayoutListener (MainActivity c) {
        activity = c;
    }

    final MainActivity activity;
    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        activity.adHeight = activity.adView.getHeight();

        RelativeLayout mainLayout = activity.findViewById(R.id.main_layout);

        // adjust main contents layout element size
        CoordinatorLayout mainContent = activity.findViewById(R.id.main_content);

        ViewGroup.LayoutParams params1 = mainContent.getLayoutParams();
        // Example: a 1920 px main layout with a 150 px ad leaves 1770 px for the content.
        params1.height = mainLayout.getHeight() - activity.adHeight;
        mainContent.setLayoutParams(params1);
    }

}
