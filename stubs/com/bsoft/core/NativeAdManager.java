// Stand-in for the maker's ad kit: no ad service here, so no native ad ever arrives to be kept.
package com.bsoft.core;

public final class NativeAdManager {

    private static final NativeAdManager INSTANCE = new NativeAdManager();

    private NativeAdManager() {
    }

    public static NativeAdManager getInstance() {
        return INSTANCE;
    }

    public void addNativeAd(Object nativeAd) {
    }
}
