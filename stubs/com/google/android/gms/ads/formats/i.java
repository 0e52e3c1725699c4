// Stand-in for the ads SDK's native ad (obfuscated name i): no ad is ever delivered here.
package com.google.android.gms.ads.formats;

public class i {

    /** Receives a loaded native ad. */
    public interface b_2 {
        void a(i nativeAd);
    }
}
