/*
 * Builds a new single-line name prompt each time show is called and passes the result to the
 * ActionListener. The OK handler is attached after dialog.show() and replaces the builder's
 * default, so the dialog stays open on bad input. FileUtils.hasInvalidChars decides which names
 * are invalid.
 */
package app.save;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.listener.ActionListener;
import app.util.FileUtils;

/**
 * Asks for a file name, prefilled with the default. OK reports an empty or invalid name and keeps
 * the dialog open, or closes it and reports the trimmed name; Cancel reports onDialogClose.
 */
public class SaveTask extends AbstractSaveTask {
    private final Context context;
    private final ActionListener listener;
    private final String defaultName;
    private final String title;

    public SaveTask(Context context, ActionListener listener, String defaultName, String title) {
        this.context = context;
        this.listener = listener;
        this.defaultName = defaultName;
        this.title = title;
    }

    @Override
    public void show() {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(defaultName);
        input.selectAll();
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onDialogClose())
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = input.getText().toString().trim();
            if (name.isEmpty()) {
                listener.onNameEmpty();
            } else if (FileUtils.hasInvalidChars(name)) {
                listener.onNameInvalid();
            } else {
                // Dismissed before the callback, so a listener that opens another dialog or starts
                // work finds this one already closed.
                dismiss();
                // This dialog always passes an empty extra.
                listener.onNameEntered(name, "");
            }
        });
    }
}
