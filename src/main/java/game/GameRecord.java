package game;

import com.lorlemex.loto.util.beans.internal.GameOptions;

import java.io.Serializable;

public class GameRecord implements Serializable {
	public long gameId;
	public long timestamp;
	public int points;
	public String result;
	public String drawNumbers;
	public String playerNumbers;
	public GameOptions options;

	/**
	 * The round argument is not stored; score is stored as points.
	 */
	public GameRecord(long gameId, long timestamp, GameOptions options, long round, String drawNumbers, String playerNumbers, String result, int score) {
		this.gameId = gameId;
		this.timestamp = timestamp;
		this.options = options;
		this.drawNumbers = drawNumbers;
		this.playerNumbers = playerNumbers;
		this.result = result;
		this.points = score;
	}
}
