/*
 * Serializable game entry holding its id, bet, currency type, connection URL, source name and
 * avatar, and options, all public and set by the constructor.
 */
package game;

import com.lorlemex.loto.util.beans.internal.GameOptions;

import java.io.Serializable;

public class GameRecord implements Serializable {
	public long gameId;
	public long bet;
	public int currencyType;
	public String connUrl;
	public String srcName;
	public String srcAvatar;
	/**
	 * GameOptions must itself be serializable when non-null, or serializing a record fails.
	 */
	public GameOptions options;

	/**
	 * The srcId argument is not stored.
	 */
	public GameRecord(long gameId, long bet, GameOptions options, long srcId, String srcName, String srcAvatar, String connUrl, int currencyType) {
		this.gameId = gameId;
		this.bet = bet;
		this.options = options;
		this.srcName = srcName;
		this.srcAvatar = srcAvatar;
		this.connUrl = connUrl;
		this.currencyType = currencyType;
	}
}
