/*
 * Lets a view holder react when SwipeCallback picks it up and releases it.
 */
package com.media.zatashima.studio.swipe;

public interface TouchStateListener {
    void onItemSelected();
    void onItemClear();
}
