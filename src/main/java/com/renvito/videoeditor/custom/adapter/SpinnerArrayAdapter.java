/*
 * Shows an array's items in a spinner through the given row layout, which ArrayAdapter fills with
 * each item's toString.
 */
package com.renvito.videoeditor.custom.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/** Spinner items shown with the given row layout (a TextView). */
public class SpinnerArrayAdapter<T> extends ArrayAdapter<T> {
    public SpinnerArrayAdapter(Context context, int layoutRes, T[] items) {
        super(context, layoutRes, items);
    }
}
