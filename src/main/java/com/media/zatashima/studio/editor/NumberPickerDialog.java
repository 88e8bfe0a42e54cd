/*
 * Shows a modal dialog holding a number picker that is bounded by the minimum and maximum given at
 * construction and starts at the given value. The chosen number reaches the caller only through
 * the value-change listener. That listener is called once when OK is pressed, with the old and the
 * picked value, or when Cancel is pressed, with the old value twice. Typing into the picker's own
 * text field moves the picker as the user types. An instance without a listener closes itself in
 * onCreate.
 */
package com.media.zatashima.studio.editor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

import java.lang.reflect.Field;

public class NumberPickerDialog extends BaseAdDialog {

    /**
     * Receives the result. It is null only with the no-argument constructor, which is what makes
     * onCreate close the dialog.
     */
    private final NumberPicker.OnValueChangeListener valueListener;
    /**
     * Bounds and start value are applied to the picker in onCreateDialog; value is also reported
     * as the old value on both OK and Cancel.
     */
    private final int minValue, maxValue, value;
    /**
     * Created in onCreateDialog and read by the text watcher and the OK handler, so those must not
     * run before the dialog has been built.
     */
    private NumberPicker numberPicker;

    public NumberPickerDialog(NumberPicker.OnValueChangeListener valueChangeListener, int _min, int _max,  int _value)
    {
        valueListener = valueChangeListener;
        minValue = _min;
        maxValue = _max;
        value = _value;
    }

    // Android re-creates a shown dialog with this one; without a listener it closes again.
    public NumberPickerDialog() {
        this(null, 0, 0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowsDialog(false) keeps the fragment from showing a dialog window for this instance
        // before it is dismissed.
        if (valueListener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Tints the selection divider with the given color, but only below Lollipop; from Lollipop on
     * it returns at once and the theme's divider stays. Any reflection failure is logged and the
     * picker keeps its default divider.
     */
    private void setDividerColor(NumberPicker picker, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return;

        // Before Lollipop the divider is only reachable through the private field
        try {
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                    break;
                }
            }

        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Depth-first search for the picker's text field. The first child that is a ViewGroup is
     * searched and its result returned at once, even when null, so later siblings are not visited;
     * a plain EditText child is returned directly.
     */
    private EditText findEditText(ViewGroup layout) {
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                return findEditText((ViewGroup) child);
            } else if (child instanceof EditText) {
                return (EditText) child;
            }
        }
        return null;
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        // Reports the start value as old and the picker's current value as new; with start 5 and a
        // pick of 8 the listener gets (5, 8).
        valueListener.onValueChange(numberPicker, value, numberPicker.getValue());
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        // Cancel reports the start value as both old and new, so a listener comparing the two sees
        // no change.
        valueListener.onValueChange(numberPicker, value, value);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.styleDialogSimple(getActivity(), getDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FrameLayout.LayoutParams numPickerLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Turns the 10 dp top margin into pixels: density 2.0 gives 20 px, and the int cast
        // truncates, so 1.25 gives 12.
        float scale = getContext().getResources().getDisplayMetrics().density;

        numPickerLayout.topMargin = (int)(10 * scale);
        numPickerLayout.gravity = Gravity.CENTER;

        // The picker is built with the NumberPickerText theme so its text takes that style.
        Context themeWrapper = new ContextThemeWrapper(getContext(),
                R.style.NumberPickerText);

        numberPicker = new NumberPicker(themeWrapper);
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setValue(value);
        numberPicker.setLayoutParams(numPickerLayout);
        numberPicker.setVerticalScrollBarEnabled(false);
        // A FrameLayout wraps the picker so its centered gravity and top margin apply inside the
        // dialog's view.
        FrameLayout parent = new FrameLayout(getContext());
        parent.addView(numberPicker);
        setDividerColor(numberPicker, getResources().getColor(R.color.colorAccent));

        EditText editText = findEditText(numberPicker);
        if(editText != null) {
            editText.addTextChangedListener(new TextWatcher() {

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Pushes typed digits into the picker while typing. Empty text is ignored,
                // non-numeric text throws and is swallowed by the catch, and a number below the
                // picker's minimum is not applied.
                public void afterTextChanged(Editable s) {
                    try {
                        if (s.toString().length() != 0) {
                            int selected_value = Integer.parseInt(s.toString());

                            if(selected_value >= numberPicker.getMinValue())
                                numberPicker.setValue(selected_value);
                        }
                    } catch (Exception ignored) {}
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppDialogPreference);

        builder.setTitle(R.string.detail_no_of_frame).setView(parent);

        // AlertDialog closes the dialog after either button's handler has called the listener.
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> NumberPickerDialog.this.onPositiveClick(dialogInterface, i));
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> NumberPickerDialog.this.onNegativeClick(dialogInterface, i));

        return builder.create();
    }

}
