// Stand-in for the maker's ad kit (its post-save ad hook): no ad service here, nothing to do.
package com.bsoft.core;

public final class t {

    private t() {
    }

    public static void b() {
    }
}
