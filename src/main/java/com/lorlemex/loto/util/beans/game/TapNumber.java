package com.lorlemex.loto.util.beans.game;

/**
 * One tapped cell: its card, row, cell index and value, plus a miss flag.
 */
public class TapNumber {
    public int card, row, cell, value;
    public boolean miss;

    /**
     * miss keeps its default of false with this constructor.
     */
    public TapNumber(int card, int row, int cell, int value) {
        this.card = card;
        this.row = row;
        this.cell = cell;
        this.value = value;
    }

    public TapNumber(int card, int row, int cell, int value, boolean miss) {
        this.card = card;
        this.row = row;
        this.cell = cell;
        this.value = value;
        this.miss = miss;
    }

    /**
     * Copies the position from pos, with pos.val becoming value.
     */
    public TapNumber(CellPos pos, boolean miss){
        this.card = pos.card;
        this.row = pos.row;
        this.cell = pos.cell;
        this.value = pos.val;

        this.miss = miss;
    }
}
