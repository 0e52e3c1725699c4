// Stand-in for the maker's ad kit: no ad service here, so there is never an ad to show.
package com.bsoft.core;

public class InterstitialAdHelper {

    public void show() {
    }
}
