/*
 * Captures the quick-save options chosen in a dialog and, when a button is clicked, forwards them
 * with the dialog and button index to ExportDialogs.quickSave.
 */
package com.media.zatashima.studio.controller;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioGroup;

public final class OptionsDialogClickListener implements DialogInterface.OnClickListener {
    public final ExportDialogs controller;
    public final RadioGroup group;
    public final String outputName;
    public final int frameCount;
    public final boolean flagA;
    public final boolean flagB;
    public final float ratio;
    public final int quality;
    public final CheckBox checkBox;
    public final int selectedIndex;

    /**
     * The group and checkbox are widget references read at click time, while the name, count,
     * flags, ratio, quality and index are fixed when the listener is built.
     */
    public OptionsDialogClickListener(ExportDialogs controller,
                                      RadioGroup group,
                                      String outputName,
                                      int frameCount,
                                      boolean flagA,
                                      boolean flagB,
                                      float ratio,
                                      int quality,
                                      CheckBox checkBox,
                                      int selectedIndex) {
        this.controller = controller;
        this.group = group;
        this.outputName = outputName;
        this.frameCount = frameCount;
        this.flagA = flagA;
        this.flagB = flagB;
        this.ratio = ratio;
        this.quality = quality;
        this.checkBox = checkBox;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // flagA and flagB are adjacent booleans in quickSave's argument list, so their order here
        // must match its parameters; swapping them would still compile.
        controller.quickSave(group,
                outputName,
                frameCount,
                flagA, flagB,
                ratio,
                quality,
                checkBox,
                selectedIndex,
                di, i);
    }
}
