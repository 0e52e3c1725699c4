// Stand-in for the maker's ad kit: no ad service here, so it holds nothing to release.
package com.bsoft.core;

public final class ResourceManager {

    private static final ResourceManager INSTANCE = new ResourceManager();

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public void release() {
    }
}
