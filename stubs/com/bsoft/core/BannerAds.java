// Stand-in for the maker's ad kit: no ad service here, the banner container stays empty.
package com.bsoft.core;

import android.app.Activity;
import android.view.ViewGroup;

public class BannerAds {

    private BannerAds() {
    }

    public static BannerAds with(Activity activity, ViewGroup container) {
        return new BannerAds();
    }

    public BannerAds setAdUnitId(String adUnitId) {
        return this;
    }

    /** No ad comes back, so nothing is added to the container. */
    public void load() {
    }
}
