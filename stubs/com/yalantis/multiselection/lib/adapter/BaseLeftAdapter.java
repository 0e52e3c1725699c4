// Stand-in for the multi-select library's adapter of the left list (the items to pick from).
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseLeftAdapter<T, VH extends RecyclerView.ViewHolder>
        extends BaseAdapter<T, VH> {
}
