/*
 * Represents a game card as two parallel flat lists: cells holds the numbers and mask holds one
 * value per cell. fromJSON flattens row arrays into these lists. getCard pairs them by index.
 */
package com.lorlemex.loto.util.beans.game;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;

import org.json.simple.JSONArray;

public class Card{

    public ArrayList<Integer> cells = new ArrayList<Integer>();
    public ArrayList<Integer> mask = new ArrayList<Integer>();


    public static Card fromJSON(JSONArray cs, JSONArray ms){
        Card ret = new Card();
        // Rows are appended in order, so three rows of nine give 27 entries. ms needs at least as
        // many rows as cs.
        for (int i=0; i<cs.size(); i++) {
            ret.cells.addAll(JSONtoInteger( (JSONArray) cs.get(i)));
            ret.mask.addAll(JSONtoInteger( (JSONArray) ms.get(i)));
        }

        return ret;
    }

    public ArrayList<Pair<Integer, Integer>> getCard(){

        ArrayList<Pair<Integer, Integer>> arr = new ArrayList<Pair<Integer, Integer>>();
        for (int i=0; i<cells.size(); i++){
            // Index i pairs cells.get(i) with mask.get(i), so mask must be at least as long as
            // cells.
            arr.add(new Pair(cells.get(i), mask.get(i)));
        }

        return arr;
    }

    private static ArrayList<Integer> JSONtoInteger(JSONArray js){
        ArrayList<Integer> ret = new ArrayList<Integer>();
        for (Object j: js){
            // json-simple parses integers as Long. The cast unboxes the value and narrows it to
            // int, and a non-integer entry throws ClassCastException.
            ret.add((int) (long) (Long)j);
        }

        return ret;
    }

    public static Card getEmpty(){
        Card card = new Card();
        // Builds a 27-cell card with every mask value set to 0 and every cell set to 99, then
        // overrides the listed positions.
        card.mask = new ArrayList<Integer>(Collections.nCopies(27, 0));
        card.cells = new ArrayList<Integer>(Collections.nCopies(27, 99 ));

        card.mask.set(8,1);
        card.mask.set(17,2);
        card.cells.set(8,86);

        card.cells.set(4,1);
        card.cells.set(5,111);
        card.cells.set(17,90);

        return card;
    }
}
