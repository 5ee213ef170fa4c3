/*
 * Keeps the state of the running game in one eagerly created instance: players, own cards with
 * their cell masks, drawn barrels, options, results and marks awaiting the server. Barrels enter
 * through addBarrel, either from the timer that onGameStart schedules or from other callers. When
 * the visible list is full, the oldest barrel drops off, and matching unchecked cells on own cards
 * turn missed and are reported to GameClient listeners. setGameOptions must come before
 * onGameStart, which reads the speed. Only onGameStart, onGameStop and the timer task lock the
 * instance.
 */
package com.lorlemex.loto.util.beans.internal;

import android.content.Intent;

import com.lorlemex.util.beans.GameRoomHolder;

import org.json.simple.JSONObject;

import com.lorlemex.loto.events.MissedNumber;
import com.lorlemex.loto.events.game.CellStateUpdate;

import com.lorlemex.loto.util.beans.game.Card;
import com.lorlemex.loto.util.beans.game.TapNumber;
import com.lorlemex.loto.util.Const;
import com.lorlemex.util.beans.BaseGameBean;

import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.beans.user.PlayerInfo;

import net.garrobex.GameClient;

import de.greenrobot.event.EventBus;

import util.TimerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

public class CurrentGameBean extends GameRoomHolder {

	/**
	 * Bound on the visible barrels: addBarrel keeps at most this many and setVisibleBarrels one
	 * fewer.
	 */
	public static int BARRELS_COUNT = 6;
	
	public int state;
	
	public HashMap<Integer, Boolean> features = new HashMap<>();
	
	public ArrayList<Integer> barrelsLeft = new ArrayList<>();
	
	public boolean daylyGiftAcquired = false;
	
	public boolean shouldLoadResultsAd = false;
	
	public HashMap<Long, JSONObject> cellsAwaitingConfirmation = new HashMap<>();
	/** The oldest client's marks (Protocol) that the server has not confirmed yet. */
	public ArrayList<TapNumber> tapsAwaitingConfirmation = new ArrayList<>();

	private BaseGameBean.RoomType roomType = BaseGameBean.RoomType.SHARED;
	/** Draws allBarrels locally for the oldest client, which takes "number" only as the start. */
	private TimerHelper barrelsTimer = new TimerHelper();

	private int maxPlayersInGame = 5;
	
	public ArrayList<PlayerInfo> players = new ArrayList<>();
    public ArrayList<Integer> visibleBarrels = new ArrayList<>();
	public int lastNumber = 0;
	public ArrayList<Card> ownCards = new ArrayList<>();
	public ArrayList<Integer> allBarrels = new ArrayList<>();
	protected GameOptions gameOptions;
	public ArrayList<GameResultsBean> gameResults = new ArrayList<>();
	
	public Intent returnActivityIntent = null;
	
	private static CurrentGameBean ourInstance = new CurrentGameBean();

	public static CurrentGameBean getInstance() {
		return ourInstance;
	}

	private CurrentGameBean() {
	}
	
	/**
	 * New barrels go to the front, so index 0 is the newest; once the list holds BARRELS_COUNT,
	 * the last and oldest one is removed first, kept in lastNumber and posted as MissedNumber.
	 */
	public void addBarrel(Integer barrel) {
		if (visibleBarrels.size() >= BARRELS_COUNT) {
			lastNumber = visibleBarrels.remove(BARRELS_COUNT - 1);
			EventBus.getDefault().post(new MissedNumber(lastNumber));
		}
			
		visibleBarrels.add(0, barrel);
		
		// lastNumber stays 0 until a barrel first drops off, or after clear, so there is nothing
		// to mark yet.
		if (lastNumber == 0) {
            return;
		}
		
		// Cards have 9 cells per row and the column is the tens digit: 47 gives column 4 and 5
		// gives 0, while 90 goes to column 8 with 80 to 89, since 9 would be past the row.
		int column = lastNumber == 90 ? 8 : lastNumber / 10;
		
		int i = 0;
		try {
			while (i < ownCards.size()) {
				Card card = ownCards.get(i);

				int s = card.cells.size();
				// j is the start of each row, so cell j + column is that number's place in the
				// row; only cells still not checked turn missed.
				for (int j = 0; j < s; j += 9) {
					int cell = j + column;
					if (card.cells.get(cell) == lastNumber && card.mask.get(cell) == Const.CELL_STATE_NOT_CHECKED) {
						card.mask.set(cell, Const.CELL_STATE_MISSED);

						GameClient.getInstance().notifyListeners("cellStateUpd", new CellStateUpdate(i, cell, Const.CELL_STATE_NOT_CHECKED, Const.CELL_STATE_MISSED));
					}
				}
	            i ++;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the per-game fields; gameResults and barrelsLeft are left for clearResults, and
	 * roomType, gameOptions and the timer are not touched.
	 */
	public void clear() {
		state = 0;
		players.clear();
		this.setCurrentGameId(0L);
		ownCards.clear();
		features.clear();

		visibleBarrels.clear();
		lastNumber = 0;
		
		allBarrels.clear();
		
		cellsAwaitingConfirmation.clear();
		tapsAwaitingConfirmation.clear();
	}

	public void clearResults() {
		gameResults.clear();
		barrelsLeft.clear();
	}
	
	public boolean featureEnabled(int key) {
		Boolean f = features.get(key);
		return f != null && f;
	}

	public GameOptions getGameOptions() {
		return gameOptions;
	}

	public BaseGameBean.RoomType getRoomType() {
		return roomType;
	}

	public void setRoomType(BaseGameBean.RoomType roomType) {
		this.roomType = roomType;
	}

	/**
	 * Starts drawing allBarrels, once, every speed ms after the delay: each barrel joins the
	 * visible ones, which are posted on EventBus. It stops when none are left.
	 */
	public synchronized void onGameStart(long delay) {
		// A call while the timer is already scheduled returns without starting another task.
		if (barrelsTimer.isScheduled()) {
			return;
		}
		barrelsTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				synchronized (CurrentGameBean.this) {
					if (allBarrels.isEmpty()) {
						onGameStop();
						return;
					}
					addBarrel(allBarrels.remove(0));
					// Posts a copy so subscribers get the barrels as they were at this tick, not
					// the list that later ticks change.
					EventBus.getDefault().post(new ArrayList<>(visibleBarrels));
				}
			}
		}, delay, gameOptions.speed);
	}

	public synchronized void onGameStop() {
		barrelsTimer.cancel();
	}
	
	public int getMaxPlayersInGame() {
		return maxPlayersInGame;
	}

	public PlayerInfo getPlayerInfo(long id) {
		PlayerInfo pi;
		for(int i = 0; i < players.size(); i ++) {
			pi = players.get(i);
			if(pi.id == id) {
				return pi;
			}
		}
		return null;
	}
	
	/**
	 * Never returns null: with no result whose id equals uid it returns a fresh bean with id 0L.
	 */
	public GameResultsBean getResultsOfUser(Long uid) {
		for(int i = 0; i < gameResults.size(); i ++) {
			GameResultsBean r = gameResults.get(i);
			
			if(r.id.equals(uid)) {
				return r;
			}
		}
		
		return new GameResultsBean(0L, null, null, 100, 0L);
	}

	public ArrayList<Integer> getVisibleBarrels() {
		return visibleBarrels;
	}
	
	/**
	 * Cells are stored row by row, 9 per row: row 2, cell 3 gives position 21. The old state is
	 * read before the write so listeners get both.
	 */
	public void onCellStateUpdated(int card, int row, int cell, int value, int state) {
		int position = row * 9 + cell;
		
		ArrayList<Integer> mask = ownCards.get(card).mask;
		int oldState = mask.get(position);
		
		mask.set(position, state);
		
		GameClient.getInstance().notifyListeners("cellStateUpd", new CellStateUpdate(card, position, oldState, state));
	}
	
	/** Drops the marks of that cell from those awaiting confirmation. */
	public void removeCellConfirmed(int card, int row, int cell) {
		// The iterator's remove drops every matching mark in one pass without a
		// ConcurrentModificationException.
		Iterator<TapNumber> it = tapsAwaitingConfirmation.iterator();
		while (it.hasNext()) {
			TapNumber tap = it.next();
			if (tap.card == card && tap.row == row && tap.cell == cell) {
				it.remove();
			}
		}
	}

	public PlayerInfo removePlayerData(long playerId) {
		PlayerInfo pi;
		for(int i = 0; i < players.size(); i ++) {
			pi = players.get(i);
			if(pi.id == playerId) {
				return players.remove(i);
			}
		}
		return null;
	}

	public void setGameOptions(GameOptions gameOptions) {
		this.gameOptions = gameOptions;
	}
	
	public void setMaxPlayersInGame(int maxPlayersInGame) {
		this.maxPlayersInGame = maxPlayersInGame;
	}
	
	/**
	 * A player whose id is already listed is ignored, so the first entry for an id is kept and not
	 * updated.
	 */
	public void setPlayerData(PlayerInfo pi) {
		long userId = pi.id;
		boolean noUserDuplicates = true;
		
		for(PlayerInfo p : players) {
			if(p.id.equals(userId)) {
				noUserDuplicates = false;
				break;
			}
		}
		if(noUserDuplicates) {
			players.add(pi);
		}
	}
	
	public void setPlayerData(ArrayList<PlayerInfo> data) {
		players.clear();
		for(PlayerInfo pi : data) {
			setPlayerData(pi);
		}
	}

	/**
	 * Copies the given barrels, then cuts from the end until fewer than BARRELS_COUNT remain: 8
	 * barrels leave the first 5, so the next addBarrel adds one without dropping any.
	 */
	public void setVisibleBarrels(ArrayList<Integer> visibleBarrels) {
		this.visibleBarrels.clear();
		this.visibleBarrels.addAll(visibleBarrels);
		while (this.visibleBarrels.size() >= BARRELS_COUNT) {
			this.visibleBarrels.remove(this.visibleBarrels.size() - 1);
		}
	}
}
