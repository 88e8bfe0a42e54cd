// Stand-in for BoomMenu (com.nightonke:boommenu) ButtonEnum: only Ham buttons are built here.
package com.nightonke.boommenu;

public enum ButtonEnum {
    Ham
}
