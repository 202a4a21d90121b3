/*
 * Both static methods have empty bodies and the private constructor allows no instances, so
 * callers load and refresh nothing.
 */
package com.mivorio.dev759478.app844942;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here. It takes the screens' ad calls and
 * shows no ad.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into contentAdLayout; shows none.
     */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /**
     * Would refresh the ad shown; there is none.
     */
    public static void refresh() {
    }
}
