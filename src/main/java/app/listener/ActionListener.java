/*
 * Callbacks from SaveTask's OK and Cancel buttons, implemented by screens that ask for an output
 * name.
 */
package app.listener;

/** Results of the name dialog (app.save.SaveTask). */
public interface ActionListener {
    void onNameEntered(String name, String extra);

    void onNameInvalid();

    void onNameEmpty();

    void onDialogClose();
}
