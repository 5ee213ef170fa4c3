/*
 * Reads a game participant from JSON: the base profile, a registration date string, a connection
 * state and the part and full row counts from an optional game_data object. The row counts stay
 * editable through setters.
 */
package com.lorlemex.loto.util.beans.user;

import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import org.json.simple.JSONObject;

public class PlayerInfo extends BaseUserProfile {

    /**
     * Codes held in state; a JSON state outside 0 to 2 is kept as it is, unchecked.
     */
    public static final int STATE_ACTIVE = 0;
    public static final int STATE_EXITED = 1;
    public static final int STATE_DISCONNECTED = 2;
    private String dtreg;
	public int state = STATE_ACTIVE;
    private int rowsPartial, rowsFull;

    public PlayerInfo(JSONObject js) {
        super(js);
        dtreg = (String) js.get("dtreg");
        // state arrives as a Long and is narrowed to int; without the key the player counts as
        // active.
        state = js.containsKey("state")?(int)((long) js.get("state")):STATE_ACTIVE;
        JSONObject gamedata = (JSONObject) js.get("game_data");
        // Without game_data both row counts are -1. With it, both part and full must be present or
        // their unboxing throws.
        if(gamedata != null){
            rowsPartial = (int) ((long) gamedata.get("part"));
            rowsFull = (int) ((long) gamedata.get("full"));
        }else{
            rowsPartial = -1;
            rowsFull = -1;
        }
    }

    public int getRowsPartial() {
        return rowsPartial;
    }

    public void setRowsPartial(int rowsPartial) {
        this.rowsPartial = rowsPartial;
    }

    public int getRowsFull() {
        return rowsFull;
    }

    public void setRowsFull(int rowsFull) {
        this.rowsFull = rowsFull;
    }
}
