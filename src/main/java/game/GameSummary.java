/*
 * Serializable game summary holding an id, prize, options, URL and currency code, all public and
 * set by the constructor.
 */
package game;

import com.lorlemex.loto.util.beans.internal.GameOptions;

import java.io.Serializable;

public class GameSummary implements Serializable {
	public long id;
	public long prize;
	public GameOptions options;
	public String url;
	public int currency;

	public GameSummary(long id, long prize, GameOptions options, String url, int currency) {
		this.id =id;
		this.prize = prize;
		this.options = options;
		this.url = url;
		this.currency = currency;
	}
}
