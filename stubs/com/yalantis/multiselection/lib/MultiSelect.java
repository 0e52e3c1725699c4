// Stand-in for the multi-select library's two-list picker: items move between the left list and
// the selection sidebar.
package com.yalantis.multiselection.lib;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

import java.util.ArrayList;

public class MultiSelect<T> {

    private final BaseLeftAdapter<T, ?> left;
    private final BaseRightAdapter<T, ?> right;

    MultiSelect(BaseLeftAdapter<T, ?> left, BaseRightAdapter<T, ?> right) {
        this.left = left;
        this.right = right;
    }

    /** The selected items, in the order they were selected. */
    public ArrayList<T> getSelectedItems() {
        ArrayList<T> selected = new ArrayList<>();
        for (int i = 0; i < right.getItems().size(); i++) {
            selected.add(right.getItems().get(i));
        }
        return selected;
    }

    /** Moves the selected item at the position back to the left list. */
    public void deselect(int position) {
        T item = right.removeItemAt(position);
        right.notifyItemRemoved(position);
        left.add(item, false);
    }

    /** Moves the left list's item at the position to the end of the selection. */
    public void select(int position) {
        T item = left.removeItemAt(position);
        left.notifyItemRemoved(position);
        right.add(item, false);
    }
}
