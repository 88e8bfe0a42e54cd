// Stand-in for BoomMenu (com.nightonke:boommenu) BoomButton: one row of the open menu.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class BoomButton extends LinearLayout {
    protected BoomButton(Context context) {
        super(context);
    }
}
