// Stand-in for BoomMenu (com.nightonke:boommenu) ButtonPlaceEnum: how many Ham buttons the open menu places.
package com.nightonke.boommenu.BoomButtons;

public enum ButtonPlaceEnum {
    HAM_3, HAM_4, HAM_5
}
