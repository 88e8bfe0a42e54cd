/*
 * Single-choice dialog that lists entries, pre-checks the one whose paired value equals
 * currentValue, and passes the picked entry and its value to the listener. The dialog closes on a
 * pick or on cancel.
 */
package com.media.zatashima.studio.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

import java.util.List;

public class OptionDialogFragment extends BaseAdDialog {

    private final OptionSelectListener listener;
    private final int titleResId;
    private final List<String> entries;
    /**
     * Paired with entries by index, so both lists must be the same length.
     */
    private final List<String> values;
    private final String currentValue;

    public interface OptionSelectListener {
        void onOptionSelected(String name, String value);
    }


    public OptionDialogFragment(OptionSelectListener listener, int title, List<String> entries,
                                List<String> values, String currentValue) {
        this.listener = listener;
        this.titleResId = title;
        this.entries = entries;
        this.values = values;
        this.currentValue = currentValue;
    }

    // Android re-creates a shown dialog with this one; without a listener it closes again.
    public OptionDialogFragment() {
        this(null, 0, null, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener a pick could not be delivered, so the dialog is dismissed before it
        // shows; allowing state loss lets this work after state has been saved.
        if (listener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        AppUtils.styleDialogSimple(this.getActivity(), getDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.AppDialogPreference);

        builder.setTitle(titleResId);
        // indexOf gives -1 when currentValue is not in values, and the dialog then opens with no
        // item checked.
        int index = values.indexOf(currentValue);
        builder.setSingleChoiceItems(entries.toArray(new CharSequence[0]), index, (dlg, id) -> onOptionClicked(dlg, id));

        builder.setNegativeButton(R.string.cancel, (dlg, id) -> dlg.dismiss());

        return builder.create();
    }

    private void onOptionClicked(DialogInterface dlg, int id) {
        // Dismisses first, then reads entries and values at the same clicked index.
        dlg.dismiss();
        listener.onOptionSelected(entries.get(id), values.get(id));
    }


}
