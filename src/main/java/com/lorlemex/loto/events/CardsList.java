/*
 * Holds a list of Card objects, keeping the reference passed in without copying.
 */
package com.lorlemex.loto.events;

import com.lorlemex.loto.util.beans.game.Card;

import java.util.ArrayList;

public class CardsList {
	public ArrayList<Card> data;
	public CardsList(ArrayList<Card> data){
		this.data = data;
	}
}
