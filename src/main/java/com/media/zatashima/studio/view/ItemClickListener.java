/*
 * Callback for a tap or a long press on a view at a list position.
 */
package com.media.zatashima.studio.view;

import android.view.View;

public interface ItemClickListener {

    public void onItemClick(View view, int position);

    public void onItemLongClick(View view, int position);

}
