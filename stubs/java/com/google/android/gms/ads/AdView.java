// Stand-in for the ad library's banner: a plain bar that shows no ad and serves nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private final Paint paint = new Paint();
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xff3a3a3a);
        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /** Reports the bar as loaded once it has been laid out. */
    public void loadAd() {
        // The library's loadAd takes an AdRequest and fetches an ad. This one takes none, fetches
        // nothing and just reports the bar as loaded after the next layout.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                removeOnLayoutChangeListener(this);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onAdLoaded();
                    }
                });
            }
        });
        if (isLaidOut()) requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(getHeight() * 0.4f);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.65f, paint);
    }
}
