// Stand-in for the mOcean/PubMatic MAST SDK's com.moceanmobile.mast.MASTAdView (not served): no ad
// network is reached; update() shows a plain "Advertisement" placeholder for the zone.
package com.moceanmobile.mast;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MASTAdView extends FrameLayout {

    private int zone;
    private final TextView placeholder;

    public MASTAdView(Context context) {
        this(context, null);
    }

    public MASTAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        placeholder = new TextView(context);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setVisibility(GONE);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    // No ad request is sent, so location and advertising id have nothing to go into.
    public void setLocationDetectionEnabled(boolean enabled) {
    }

    public void setAndroidAidEnabled(boolean enabled) {
    }

    public void update() {
        placeholder.setText("Advertisement (zone " + zone + ")");
        placeholder.setVisibility(VISIBLE);
    }
}
