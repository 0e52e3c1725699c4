// Stand-in for the ad SDK: no ad service here, every request finishes with no ad.
package app.ads.sdk.core;

import android.app.Activity;

import app.ads.sdk.core.exception.RequestException;

public class AdManager {

    private AdManager() {
    }

    public static AdManager with(Activity activity) {
        return new AdManager();
    }

    /** Finishes at once: there is no ad to fetch. */
    public void request(RequestListener listener) throws RequestException {
        listener.onComplete();
    }
}
