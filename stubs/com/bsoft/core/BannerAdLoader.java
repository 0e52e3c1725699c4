// Stand-in for the maker's ad kit: no ad service here, the banner container stays empty.
package com.bsoft.core;

import android.content.Context;
import android.view.ViewGroup;

public class BannerAdLoader {

    public BannerAdLoader(Context context, ViewGroup container) {
    }

    public BannerAdLoader setAdUnitId(String adUnitId) {
        return this;
    }

    /** No ad comes back, so nothing is added to the container. */
    public void load() {
    }
}
