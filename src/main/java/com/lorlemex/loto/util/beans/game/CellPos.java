package com.lorlemex.loto.util.beans.game;

/**
 * Position of a number on the board, given by card index, row, cell index and the value stored
 * there.
 */
public class CellPos{
    public int card;
    public int row;
    public int cell;
    public int val;

    public CellPos(int card, int row, int cell, int val) {
        this.card = card;
        this.row = row;
        this.cell = cell;
        this.val = val;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CellPos cellPos = (CellPos) o;

        if (card != cellPos.card) return false;
        if (row != cellPos.row) return false;
        if (cell != cellPos.cell) return false;
        return val == cellPos.val;
    }
}
