/*
 * Decoration with a text field, built with no bitmap or file path.
 */
package com.media.zatashima.studio.decoration;

public class TextDecoration extends Decoration {

    public String text;

    protected TextDecoration() {
        super(null, null, 0, 0);
    }
}
