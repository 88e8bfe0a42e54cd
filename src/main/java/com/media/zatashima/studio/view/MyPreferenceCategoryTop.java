/*
 * A preference category that inflates its own top-category layout and shows no list dividers above
 * or below its row.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.media.zatashima.studio.R;

public class MyPreferenceCategoryTop extends PreferenceCategory {

    public MyPreferenceCategoryTop(Context context) {
        this(context, null);
    }

    public MyPreferenceCategoryTop(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyPreferenceCategoryTop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        setLayoutResource(R.layout.prefer_catelory_top);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The divider flags are set after the base bind, so they take the place of whatever it
        // set.
        super.onBindViewHolder(holder);
        holder.setDividerAllowedBelow(false);
        holder.setDividerAllowedAbove(false);
    }
}
