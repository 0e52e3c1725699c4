// Stand-in for the maker's ad kit: holds the listener type of an interstitial load.
package com.bsoft.core;

public final class AdLoader {

    private AdLoader() {
    }

    /** Told how an interstitial load ends. */
    public interface Listener {
        void onClosed();

        void onLoaded();

        void onFailed(int errorCode);
    }
}
