/*
 * Plain mutable holder for bet, speed, player count, prizes flag and mode.
 */
package com.lorlemex.loto.util.beans.internal;

public class UserSettings {
	public int bet;
	public int speed;
	public int users;
	public boolean prizes;
	public String mode;	
}
