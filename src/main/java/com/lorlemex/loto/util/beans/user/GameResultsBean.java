/*
 * Holds one player's profile together with a game score and reward, built from plain fields or
 * from a JSON object.
 */
package com.lorlemex.loto.util.beans.user;

import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import org.json.simple.JSONObject;

public class GameResultsBean extends BaseUserProfile {
    public int score;
    public Long reward;

    public GameResultsBean(Long id, String name, String avatar, int score, Long reward) {
        super(id, name, avatar);
        this.score = score;
        this.reward = reward;
    }

    @SuppressWarnings("unchecked")
    public GameResultsBean(JSONObject js){
        super(js);
        // JSON whole numbers arrive as Long, so both values are unboxed; a missing reward or score
        // key makes the unboxing throw, and score is narrowed to int.
        reward = ((Long) js.get("reward")).longValue();
        score = (int) ((Long) js.get("score")).longValue();
    }
}
