/*
 * Builds a dialog with a name field plus OK and Cancel, and hands the typed text to a listener
 * when OK is pressed. The builder is set up once in the constructor; each show creates a new
 * dialog from it. This object is the OK handler and reads the field from the dialog it is given,
 * while Cancel has no handler and simply closes.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

public class NewFolderDialog implements DialogInterface.OnClickListener {

    public interface OnNameEnteredListener {
        void onNameEntered(String name);
    }

    private final AlertDialog.Builder dialogBuilder;
    private NewFolderDialog.OnNameEnteredListener listener;

    private final Context context;

    public NewFolderDialog(Context context) {
        dialogBuilder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setTitle(R.string.new_file);
        dialogBuilder.setView(LayoutInflater.from(context).inflate(R.layout.new_folder, null));
        dialogBuilder.setPositiveButton(android.R.string.ok, this);
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        this.context = context;
    }

    public void setListener(NewFolderDialog.OnNameEnteredListener listener) {
        this.listener = listener;
    }

    public void show() {
        // A fresh dialog is created on each call from the shared builder and passed to
        // AppUtils.styleDialog.
        AlertDialog dialog = dialogBuilder.create();
        AppUtils.styleDialog(context, dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast holds because only dialogs built from this builder use this handler.
        AlertDialog d = (AlertDialog) dialog;
        TextView nameField = d.findViewById(R.id.name);
        // Without a listener or a field with that id nothing is reported; an empty field is passed
        // as "".
        if (listener != null && nameField != null) {
            listener.onNameEntered(nameField.getText().toString());
        }
    }

}
