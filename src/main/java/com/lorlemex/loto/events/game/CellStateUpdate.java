/*
 * Event reporting a state change for the cell at an array position on a card, giving old and new
 * state codes.
 */
package com.lorlemex.loto.events.game;

public class CellStateUpdate {

    public int card;
    public int posInArray;
    public int oldState;
    public int newState;

    public CellStateUpdate(int cardId, int posInArray, int oldState, int newState) {
        this.card = cardId;
        this.posInArray = posInArray;
        this.oldState = oldState;
        this.newState = newState;
    }
}
