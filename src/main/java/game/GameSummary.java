package game;

import com.lorlemex.loto.util.beans.internal.GameOptions;

import java.io.Serializable;

public class GameSummary implements Serializable {
	public long id;
	public long time;
	public GameOptions options;
	public String numbers;
	public int score;

	/**
	 * Copies each argument into the public field of the same meaning.
	 */
	public GameSummary(long id, long time, GameOptions options, String numbers, int score) {
		this.id =id;
		this.time = time;
		this.options = options;
		this.numbers = numbers;
		this.score = score;
	}
}
