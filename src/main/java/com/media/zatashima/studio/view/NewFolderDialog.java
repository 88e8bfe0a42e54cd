package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.b_2;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

/**
 * Dialog with a name field; pressing OK passes the entered text to the listener.
 */
public class NewFolderDialog implements DialogInterface.OnClickListener {

    public interface OnNameEnteredListener {
        void onNameEntered(String name);
    }

    private final b_2.a_2 dialogBuilder;
    private NewFolderDialog.OnNameEnteredListener listener;

    private final Context context;

    public NewFolderDialog(Context context) {
        dialogBuilder = new b_2.a_2(context, R.style.AppCompatAlertDialogStyle);
        dialogBuilder.p(R.string.new_file);
        dialogBuilder.s(LayoutInflater.from(context).inflate(R.layout.new_folder, null));
        dialogBuilder.l(android.R.string.ok, this);
        dialogBuilder.i(android.R.string.cancel, null);
        this.context = context;
    }

    public void setListener(NewFolderDialog.OnNameEnteredListener listener) {
        this.listener = listener;
    }

    public void show() {
        b_2 dialog = dialogBuilder.a();
        AppUtils.styleDialog(context, dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        b_2 d = (b_2) dialog;
        TextView nameField = (TextView) d.findViewById(R.id.name);
        if (listener != null && nameField != null) {
            listener.onNameEntered(nameField.getText().toString());
        }
    }

}
