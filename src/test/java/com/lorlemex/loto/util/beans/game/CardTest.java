/*
 * Checks that Card.fromJSON turns one card of a game_status payload, three rows of nine numbers
 * with 0 for blanks, into 27 cells in row order, and that getCard pairs each cell with the state
 * at the same row and column.
 */
package com.lorlemex.loto.util.beans.game;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /** A card of game_status (3 rows x 9 cells, blanks 0) with its cell states is read row by row. */
    @Test
    public void readsCardRowsAndStatesFromServerJson() {
        JSONObject status = (JSONObject) JSONValue.parse("{\"cards\":[[[1,0,25,0,44,0,63,0,85],"
                + "[0,12,0,33,0,57,0,71,90],[7,0,29,0,48,0,0,76,88]]],"
                + "\"stat\":[[[1,0,0,0,2,0,0,0,0],[0,0,0,3,0,0,0,0,1],[0,0,0,0,0,0,0,0,0]]]}");
        JSONArray card = (JSONArray) ((JSONArray) status.get("cards")).get(0);
        JSONArray states = (JSONArray) ((JSONArray) status.get("stat")).get(0);

        Card read = Card.fromJSON(card, states);

        assertEquals(27, read.cells.size());
        // Index 10 is row 1, column 1 (9 + 1), which holds 12. Index 26 is the last cell of row 2,
        // which holds 88.
        assertEquals(Integer.valueOf(12), read.cells.get(10));
        assertEquals(Integer.valueOf(88), read.cells.get(26));
        ArrayList<Pair<Integer, Integer>> pairs = read.getCard();
        assertEquals(Integer.valueOf(44), pairs.get(4).first);
        assertEquals(Integer.valueOf(2), pairs.get(4).second);
        // Index 12 is row 1, column 3 (9 + 3), which pairs 33 with state 3.
        assertEquals(Integer.valueOf(33), pairs.get(12).first);
        assertEquals(Integer.valueOf(3), pairs.get(12).second);
    }
}
