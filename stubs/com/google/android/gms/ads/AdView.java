// Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView, Google Play
// services ads). Written from the callers: an empty view the layouts can hold. Nothing is ever
// loaded or shown, so the banner takes no height whatever the layout asks.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void loadAd(AdRequest adRequest) {
        // No ad is ever served: the view stays empty.
    }

    /**
     * The body is empty here; the real banner pauses any extra processing tied to its ad.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
