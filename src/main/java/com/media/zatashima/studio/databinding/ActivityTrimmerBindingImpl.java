/*
 * Looks up ads_container, banner_root and trimmer_view under the root view and passes them up with
 * a local field count of 0. findViewById returns null for an id it can't find, leaving that field
 * null.
 */
package com.media.zatashima.studio.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.media.zatashima.studio.R;

/**
 * The binding DataBinderMapperImpl creates for activity_trimmer's root view.
 */
public class ActivityTrimmerBindingImpl extends ActivityTrimmerBinding {

    public ActivityTrimmerBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0, root.findViewById(R.id.ads_container),
                root.findViewById(R.id.banner_root), root.findViewById(R.id.trimmer_view));
    }
}
