// Stand-in for the ad network's banner view, which is not served and can't be had here: a plain,
// empty view that can sit in a layout. loadAd shows no ad; it only logs the request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    /**
     * The real AdView reads its ad size and unit ID from these attributes; here attrs only reach
     * View.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // The real loadAd throws IllegalStateException when ad size or unit ID is unset; this one
        // checks nothing.
        Log.i("AdView", "loadAd " + request);
    }
}
