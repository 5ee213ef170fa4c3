/*
 * Serializable options of one game; CurrentGameBean.onGameStart uses speed as its timer period,
 * and neither constructor sets isPrivate.
 */
package com.lorlemex.loto.util.beans.internal;

import java.io.Serializable;

public class GameOptions implements Serializable {
	public long speed;
	public long users;
	public String mode;
	public boolean winner_take_all = false;
	public boolean isPrivate = false;
	
	public GameOptions() {}
	public GameOptions(int speed, long users, boolean winnerTakeAll, String mode) {
		this.speed = speed;
		this.users = users;
		this.winner_take_all = winnerTakeAll;
		this.mode = mode;
	}
}
