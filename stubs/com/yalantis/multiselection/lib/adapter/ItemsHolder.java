// Stand-in for the multi-select library's item list behind an adapter.
package com.yalantis.multiselection.lib.adapter;

import java.util.ArrayList;
import java.util.List;

public class ItemsHolder<T> {

    final List<T> items = new ArrayList<>();

    /** Number of items. */
    public int size() {
        return items.size();
    }

    /** Item at the position. */
    public T get(int position) {
        return items.get(position);
    }
}
