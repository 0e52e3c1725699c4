/*
 * Base for name dialogs: subclasses build and show dialog, and dismiss closes it; dismiss does
 * nothing before show has run.
 */
package app.save;

import androidx.appcompat.app.AlertDialog;

/** A dialog that asks for an output name. */
public abstract class AbstractSaveTask {
    protected AlertDialog dialog;

    public abstract void show();

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
