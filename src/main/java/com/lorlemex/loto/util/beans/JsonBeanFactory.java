/*
 * Converts json-simple arrays into typed lists of beans. Each element is cast to JSONObject and
 * passed to the bean's JSON constructor, and order is kept. An empty array gives an empty list.
 */
package com.lorlemex.loto.util.beans;

import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.beans.user.PlayerInfo;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonBeanFactory {
    public static ArrayList<PlayerInfo> playerInfosFromJSONArray(JSONArray jsonArray){
        ArrayList<PlayerInfo> ret = new ArrayList<>();
        // A non-object element fails the cast with ClassCastException and aborts the whole
        // conversion.
        for (int i=0; i<jsonArray.size(); i++){
            ret.add(new PlayerInfo( (JSONObject) jsonArray.get(i)));
        }
        return ret;
    }

    public static ArrayList<BaseUserProfile> userProfilePublicsFromJSONArray(JSONArray jsonArray){
        ArrayList<BaseUserProfile> ret = new ArrayList<>();
        for (int i=0; i<jsonArray.size(); i++){
            BaseUserProfile info = new BaseUserProfile((JSONObject) jsonArray.get(i));

            ret.add(info);
        }
        return ret;
    }

    public static ArrayList<GameResultsBean> gameResultsBeansFromJSONArray(JSONArray jsonArray){
        ArrayList<GameResultsBean> ret = new ArrayList<>();

        // The same pattern through the iterator: a null or non-object entry throws instead of
        // being skipped.
        for (Object entry : jsonArray) {
            JSONObject jsEntry = (JSONObject)entry;

            ret.add(new GameResultsBean(jsEntry));
        }

        return ret;
    }
}
