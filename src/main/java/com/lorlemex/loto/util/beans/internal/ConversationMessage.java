/*
 * Carries one conversation message and converts it to and from JSON using keys id, uid, content
 * and dt; cid and userName are in neither direction.
 */
package com.lorlemex.loto.util.beans.internal;

import org.json.simple.JSONObject;

import java.io.Serializable;

public class ConversationMessage implements Serializable {
	public long id;
	public long uid;
	public long cid;
	public String content;
	public String dt;
	public String userName;
	
	/**
	 * Returns null instead of throwing when id or uid is missing or not a Long, since the cast or
	 * unboxing fails inside the try.
	 */
	public static ConversationMessage fromJSON(JSONObject json) {
		try {
			ConversationMessage m = new ConversationMessage();

			m.id = (Long) json.get("id");
			m.uid = (Long) json.get("uid");
			m.content = (String) json.get("content");
			m.dt = (String) json.get("dt");
			
			return m;
		} catch (Exception e) {}
		
		return null;
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		json.put("id", id);
		json.put("uid", uid);
		json.put("content", content);
		json.put("dt", dt);
		
		return json;
	}
}
