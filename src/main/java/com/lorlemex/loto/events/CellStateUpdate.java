/*
 * Bundles card, row and cell indices with a new state code in public fields.
 */
package com.lorlemex.loto.events;

public class CellStateUpdate {

	public int card, row, cell;
	public int state;

	public CellStateUpdate(int _card, int _row, int _cell, int _state) {
		card = _card;
		row = _row;
		cell = _cell;
		state = _state;
	}



}
