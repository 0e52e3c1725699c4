// Stand-in for the maker's ad kit: no ad service here, every request reports no ad.
package com.bsoft.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAds {

    private InterstitialAds() {
    }

    /** Reports no ad (error code 0) on the main thread, as a finished request would. */
    public static void load(Context context, String adUnitId, AdLoader.Listener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailed(0));
    }

    /** Nothing loaded, so nothing shows. */
    public static void show() {
    }

    public static void destroy() {
    }
}
