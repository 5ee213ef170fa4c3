/*
 * Holds the id, name, avatar and badge shared by the profile types and converts them to and from
 * json-simple objects.
 */
package com.lorlemex.loto.util.beans.internal;

import org.json.simple.JSONObject;

import java.io.Serializable;

public class BaseUserProfile implements Serializable {
	public Long id;
	public String name;
	public String avatar;
	public String badge;
	
	public BaseUserProfile() {}
	
	public BaseUserProfile(Long id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public BaseUserProfile(Long id, String name, String avatar) {
		this.id = id;
		this.name = name;
		this.avatar = avatar;
	}
	
	/**
	 * id and name are cast directly, so a value of another type throws ClassCastException; avatar
	 * and badge stay null when absent.
	 */
	public BaseUserProfile(JSONObject json) {
		id = (Long) json.get("id");
		name = (String) json.get("name");
		if(json.get("avatar") != null) {
			avatar = (String) json.get("avatar");
		}
		if (json.get("badge") != null) {
			badge = (String) json.get("badge");
		}
	}
	
	/**
	 * Writes all four keys, null values included, so the JSON constructor reads the same fields
	 * back.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		json.put("id", id);
		json.put("name", name);
		json.put("avatar", avatar);
		json.put("badge", badge);
		
		return json;
	}
	
	@Override
	public String toString() {
		return "BaseUserProfile{" +
				"id=" + id +
				", name='" + name + '\'' +
				", avatar='" + avatar + '\'' +
				", badge='" + badge + '\'' +
				'}';
	}
}
