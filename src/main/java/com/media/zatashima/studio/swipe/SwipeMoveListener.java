/*
 * Receives item reorders and swipes from SwipeCallback, both by adapter position.
 */
package com.media.zatashima.studio.swipe;

public interface SwipeMoveListener {

    boolean onItemMoved(int fromPosition, int toPosition);

    void onItemSwiped(int position);
}
