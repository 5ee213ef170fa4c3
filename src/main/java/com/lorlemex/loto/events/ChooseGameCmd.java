/*
 * Groups the settings for a game request in public fields: speed, prizes flag, bet, short and
 * private flags, player count, and an optional user id to invite.
 */
package com.lorlemex.loto.events;

public class ChooseGameCmd {

	public int speed;
	public boolean prizes;
	public long bet;
	public boolean isShort;
	public boolean isPrivate;
    public long uidToInvite = 0L;
	public int users;

	public ChooseGameCmd(int speed, boolean prizes, long bet, boolean isShort, long uidToInvite, boolean isPrivate, int users) {
		this.speed = speed;
		this.prizes = prizes;
		this.bet = bet;
		this.isShort = isShort;
		this.uidToInvite = uidToInvite;
		this.isPrivate = isPrivate;
		this.users = users;
	}

	/**
	 * Without an invite id, uidToInvite keeps its initializer value of 0L.
	 */
	public ChooseGameCmd(int speed, boolean prizes, long bet, boolean isShort, boolean isPrivate, int users) {
		this.speed = speed;
		this.prizes = prizes;
		this.bet = bet;
		this.isShort = isShort;
		this.isPrivate = isPrivate;
		this.users = users;
	}



}
