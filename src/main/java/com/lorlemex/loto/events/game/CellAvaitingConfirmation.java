/*
 * Event naming one cell by card, row and cell index, with its value and a miss flag.
 */
package com.lorlemex.loto.events.game;

public class CellAvaitingConfirmation {
    public int card;
    public int row;
    public int cell;
    public int value;

    public CellAvaitingConfirmation(int card, int row, int cell, int value, boolean miss) {
        this.card = card;
        this.row = row;
        this.cell = cell;
        this.value = value;
        this.miss  = miss;
    }

    /**
     * Field initializers run before the constructor body, so the miss argument always overrides
     * this default.
     */
    public boolean miss = false;

}
