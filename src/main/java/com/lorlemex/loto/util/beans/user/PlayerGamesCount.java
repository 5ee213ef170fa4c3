/*
 * Holds a player's profile with a games count kept as text, parsed from JSON.
 */
package com.lorlemex.loto.util.beans.user;

import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import org.json.simple.JSONObject;

/***
 * количество игр хранится строкой: приходит как String или как Long
 */
public class PlayerGamesCount extends BaseUserProfile{

    public PlayerGamesCount(){};

    public PlayerGamesCount(JSONObject js){
        super(js);
        // cnt stays null when the key is missing or holds another type; for example, Long 12
        // becomes "12".
        Object obj = js.get("cnt");
        if (obj instanceof String){
            cnt = (String) obj;
        }else if(obj instanceof Long){
            cnt = ((Long) obj).toString();
        }
    }

    public String cnt;
}
