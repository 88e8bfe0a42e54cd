/*
 * A preference category that uses its own layout and, on every bind, turns off the dividers on
 * both sides of it.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import com.media.zatashima.studio.R;

public class MyPreferenceCategory extends PreferenceCategory {
    public MyPreferenceCategory(Context context) {
        super(context);
        // All constructors pass the same layout to setLayoutResource, so every creation path gets one look.
        setLayoutResource(R.layout.prefer_category);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.prefer_category);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.prefer_category);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Both dividers are disabled each time the view is bound, so a recycled holder can never
        // show one next to this category.
        holder.setDividerAllowedBelow(false);
        holder.setDividerAllowedAbove(false);
    }
}
