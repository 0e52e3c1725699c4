/*
 * Fixes the library's range bar to Integer values so that layouts can inflate it under this
 * class's name.
 */
package com.renvito.videoeditor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's two-thumb range bar with Integer values (milliseconds in ChooseMusicFragment).
 */
public class RangeSeekBar extends org.florescu.android.rangeseekbar.RangeSeekBar<Integer> {

    /**
     * All three view constructors pass straight through, covering creation from code and from XML.
     */
    public RangeSeekBar(Context context) {
        super(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
