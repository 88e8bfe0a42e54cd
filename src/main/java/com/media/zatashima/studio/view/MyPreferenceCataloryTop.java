/*
 * A preference category header that uses its own layout and, on every bind, turns off the dividers
 * above and below it.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.media.zatashima.studio.R;

public class MyPreferenceCataloryTop extends PreferenceCategory {
    public MyPreferenceCataloryTop(Context context) {
        super(context);
        // All three constructors pass the same layout to setLayoutResource, so the category looks the same
        // however it is created.
        setLayoutResource(R.layout.prefer_catelory_top);
    }

    public MyPreferenceCataloryTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.prefer_catelory_top);
    }

    public MyPreferenceCataloryTop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.prefer_catelory_top);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Both dividers are turned off on every bind, so no separator line is drawn next to this
        // header, whatever the preference list's own divider settings.
        holder.setDividerAllowedBelow(false);
        holder.setDividerAllowedAbove(false);
    }
}
