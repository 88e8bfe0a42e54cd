// Stand-in for BoomMenu (com.nightonke:boommenu) PiecePlaceEnum: how many bars the closed button shows.
package com.nightonke.boommenu.Piece;

public enum PiecePlaceEnum {
    HAM_3(3), HAM_4(4), HAM_5(5);

    public final int pieceNumber;

    PiecePlaceEnum(int pieceNumber) {
        this.pieceNumber = pieceNumber;
    }
}
