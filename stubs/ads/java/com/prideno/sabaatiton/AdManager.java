package com.prideno.sabaatiton;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not have: it shows no ad and leaves the ad
 * layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Would load a content ad into adLayout; the layout stays empty.
     */
    public static void loadContentAd(Context context, LinearLayout adLayout) {
    }

    /**
     * Would refresh the ads when a screen restarts; there are none.
     */
    public static void refresh() {
    }
}
