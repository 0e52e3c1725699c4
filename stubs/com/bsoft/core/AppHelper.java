// Stand-in for the maker's ad kit: its promotion dialog is an ad, so there is none here; the
// store link opens the store page.
package com.bsoft.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

public final class AppHelper {

    private AppHelper() {
    }

    /** The promotion dialog has no content without an ad service, so nothing shows. */
    public static void showDialog(FragmentManager fragmentManager) {
    }

    /** Opens the store page of the given package. */
    public static void openMoreApps(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
