// Stand-in for the ad SDK's request listener.
package app.ads.sdk.core;

public interface RequestListener {

    /** Called when a request has finished. */
    default void onComplete() {
    }
}
