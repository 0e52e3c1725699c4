/*
 * Wraps Toast.makeText so callers can pass a message kind and a length code; the kind never
 * changes what is shown.
 */
package app.util.toast;

import android.content.Context;
import android.widget.Toast;

/** Short messages for the user, shown as plain toasts. */
public class AppToaster {
    /** Message kinds the callers pass as type; all of them show the same toast. */
    public static final int ERROR = 1;
    /**
     * LENGTH_LONG is 2, not 0, so makeText maps it to a long toast.
     */
    public static final int LENGTH_LONG = 2;

    /** duration 0 is a short toast, any other value a long one. */
    public static Toast makeText(Context context, CharSequence text, int type, int duration) {
        return Toast.makeText(context, text, duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    }
}
