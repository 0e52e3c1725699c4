// Stand-in for the ads SDK's native ad loader: no ad service here, every load reports no fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.i;

public class AdLoader {

    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports a failed load (error code 0); no ad reaches the native ad listener. */
    public void loadAds(AdRequest request, int maxAds) {
        adListener.onAdFailedToLoad(0);
    }

    public static class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        /** Sets the native ad listener; it is never called, no ad loads. */
        public Builder a(i.b_2 listener) {
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
