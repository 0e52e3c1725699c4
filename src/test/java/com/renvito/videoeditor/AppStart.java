/*
 * Launches the app on the Robolectric device with one sample video and prints the visible screen
 * as indented text. start makes the clip, lets Device launch and settle the app, then hands the
 * window's decor view to print. print walks the view tree depth first and appends one line per
 * toolbar, text or named leaf.
 */
package com.renvito.videoeditor;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches it from the launcher on the Robolectric device with storage
 * granted, and prints what the screen shows. Not a test: it asserts nothing.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // The clip is made before launch, so Device's scan registers it and the media list can
        // show it.
        Device.video("sample.mp4", 4, 320, 240, true);
        Activity activity = Device.start();
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        print(activity.getWindow().getDecorView(), "", screen);
        System.out.println(screen);
    }

    private static void print(View view, String indent, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only positive ids have resource entry names, so views without an id get null.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        // A toolbar becomes one line with its title and then each menu item title after a bar. Its
        // children are not walked.
        if (view instanceof Toolbar) {
            Toolbar bar = (Toolbar) view;
            out.append(indent).append("[toolbar] ").append(bar.getTitle());
            Menu menu = bar.getMenu();
            for (int i = 0; i < menu.size(); i++) out.append(" | ").append(menu.getItem(i).getTitle());
            out.append('\n');
            return;
        }
        // Text wins over an id. A non-empty TextView prints its text in quotes, a leaf with an id
        // prints as [id], and a group prints nothing itself.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append('"').append(((TextView) view).getText()).append('"').append('\n');
        } else if (id != null && !(view instanceof ViewGroup)) {
            out.append(indent).append('[').append(id).append(']').append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are indented two spaces deeper only under a view with an id, so unnamed
            // wrapper layouts add no depth.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + (id != null ? "  " : ""), out);
        }
    }
}
