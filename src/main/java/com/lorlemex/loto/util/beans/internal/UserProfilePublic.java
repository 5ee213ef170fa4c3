/*
 * Adds counters, online and friendship flags, achievements and a moderator flag to the base
 * profile, read from a json-simple object.
 */
package com.lorlemex.loto.util.beans.internal;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import util.CollectionUtils;

import java.util.ArrayList;

public class UserProfilePublic extends BaseUserProfile {

	public long currency1;
	public long games_all;
	public long games_profit;
	public boolean isModerator = false;
	public boolean friendshipDisabled;

	public boolean online;

	public ArrayList<Integer> achievements;

	public UserProfilePublic() {}

	@Override
	public String toString() {
		return "UserProfilePublic{" +
				"currency1=" + currency1 +
				", games_all=" + games_all +
				", games_profit=" + games_profit +
				", friendshipDisabled=" + friendshipDisabled +
				", online=" + online +
				", achievements=" + achievements +
				"} " + super.toString();
	}

	public UserProfilePublic(JSONObject json) {
		super(json);
		Object o = json.get("currency1");
		// currency1 may arrive as a numeric string or a Long: "150" is parsed to 150, and a
		// non-numeric string throws NumberFormatException.
		if (o instanceof String) {
			currency1 = Long.parseLong((String) o);
		} else {
			currency1 = (Long) o;
		}
		// games_all and games_profit are required; a missing one fails when the null Long is
		// unboxed.
		games_all = (Long) json.get("games_all");
		games_profit = (Long) json.get("games_profit");

		if (json.get("online") != null) {
			online = (Boolean) json.get("online");
		}

		if (json.get("friendshipDisabled") != null) {
			friendshipDisabled = (boolean) json.get("friendshipDisabled");
		}

		// If the conversion throws, for example when achievements is not an array, an empty list
		// is used.
		try {
			achievements = CollectionUtils.toIntegerList((JSONArray) json.get("achievements"));
		} catch (Exception e) {
			achievements = new ArrayList<>();
		}
		// Only the presence of the _md key counts; its value is never read.
		isModerator = json.containsKey("_md");
	}
}
