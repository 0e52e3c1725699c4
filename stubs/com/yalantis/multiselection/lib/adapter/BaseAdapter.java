// Stand-in for the multi-select library's list adapter: holds the items of one list; subclasses
// create and bind the rows.
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final ItemsHolder<T> holder = new ItemsHolder<>();

    /** Replaces the items. */
    public void setItems(List<T> items) {
        holder.items.clear();
        holder.items.addAll(items);
        notifyDataSetChanged();
    }

    /** The items; getItems().get(position) is the item a row binds. */
    public ItemsHolder<T> getItems() {
        return holder;
    }

    /** Removes and returns the item at the position; notifyItemRemoved then updates the rows. */
    public T removeItemAt(int position) {
        return holder.items.remove(position);
    }

    /** Adds the item first when {@code atStart}, else last. */
    public void add(T item, boolean atStart) {
        int position = atStart ? 0 : holder.items.size();
        holder.items.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return holder.items.size();
    }
}
