/*
 * Extends the public profile with account fields and moderation options read from a json-simple
 * object.
 */
package com.lorlemex.loto.util.beans.internal;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import chat.LabeledPair;

import java.util.ArrayList;

public class UserProfile extends UserProfilePublic {

	public String lastdt;
	public String token;
	public String dtreg;
	public Long currency2;
	public Long st_id;
	public boolean played_last_time;
	public boolean premium;

	public int maxBanTime;
	public ArrayList<LabeledPair<String>> chatBanReasons;
	public int badgeId;
	
	public UserProfile() {}

	@Override
	public String toString() {
		return "UserProfile{" +
				"lastdt='" + lastdt + '\'' +
				", token='" + token + '\'' +
				", dtreg='" + dtreg + '\'' +
				", currency2=" + currency2 +
				", st_id=" + st_id +
				", played_last_time=" + played_last_time +
				", premium=" + premium +
				", maxBanTime=" + maxBanTime +
				"} " + super.toString();
	}

	/**
	 * token may be absent, but currency2 and st_id are required: a missing one makes the longValue
	 * call throw NullPointerException.
	 */
	public UserProfile(JSONObject json) {
		super(json);
		token = (String) json.get("token");
		currency2 = ((Long) json.get("currency2")).longValue();
		st_id = ((Long) json.get("st_id")).longValue();
		if (json.get("premium") != null) {
			premium = (Boolean) json.get("premium");
		}
		// mdOpts is optional, but when present its maxTime is required; chatBanReasons is created
		// only here, so it stays null without mdOpts.
		if (json.get("mdOpts") != null) {
			JSONObject mdOpts = (JSONObject) json.get("mdOpts");
			maxBanTime = ((Long) mdOpts.get("maxTime")).intValue();
			chatBanReasons = new ArrayList<>();
			if (mdOpts.get("cbr") != null) {
				JSONArray banReasons = (JSONArray) mdOpts.get("cbr");
				for (Object entry : banReasons) {
					// Each reason is parsed in its own try, so an entry that is not an object, or
					// has a non-string id or label, is logged and skipped while the rest are kept.
					try {
						JSONObject reason = (JSONObject) entry;
						chatBanReasons.add(new LabeledPair<>((String) reason.get("id"), (String) reason.get("label")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		games_profit = (Long) json.get("games_profit");
		// badgeId stays 0 when badgeid is absent.
		if (json.get("badgeid") != null) {
			badgeId = ((Long) json.get("badgeid")).intValue();
		}
	}

}
