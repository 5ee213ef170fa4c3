/*
 * Holds the public part of a user's profile: achievements, currency1 and game counters. It is
 * built from the data object of a JSON command.
 */
package com.lorlemex.loto.util.beans.user;

import util.CollectionUtils;
import util.ReflectionJsonMapper;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UserProfilePublic  extends BaseUserProfile{

	public ArrayList<Integer> achievements;
	public long currency1;
    public long games_all;
    public long games_profit;

    /**
     * Without a data object the result is an empty profile with null achievements and zero counts.
     * Otherwise fields are mapped by reflection, and achievements are converted separately,
     * falling back to an empty list if that conversion throws for any reason.
     */
    public static UserProfilePublic parseJSONCommand(JSONObject js) {
        JSONObject data = (JSONObject) js.get("data");
        UserProfilePublic userData = null;
        if(data == null){
            userData = new UserProfilePublic();
        }else{
            userData = ReflectionJsonMapper.toObject(UserProfilePublic.class, data);
            try {
                userData.achievements = CollectionUtils.toIntegerList((JSONArray) data.get("achievements"));
            } catch (Exception e){
                userData.achievements = new ArrayList<>();
            }
        }
        return userData;
	}
}
