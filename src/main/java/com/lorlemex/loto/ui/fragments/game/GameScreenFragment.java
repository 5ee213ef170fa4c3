/*
 * Runs the lotto game screen: a strip of drawn barrels, a grid of players with their row progress,
 * and one 9-column grid per card the user owns. State comes from the CurrentGameBean singleton
 * when the screen resumes, and then from EventBus events handled in the onEventMainThread methods,
 * which the greenrobot EventBus delivers on the main thread. Taps on card cells post TapNumber
 * events. The resulting CellStateUpdate events then store the cell's state in Card.mask and draw
 * it. onResume builds the players and cards and starts a watchdog timer for late barrels, onPause
 * stops the timer and pending hints, and onStop clears the adapters and card views.
 */
package com.lorlemex.loto.ui.fragments.game;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.DrawableRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.events.CardsList;
import com.lorlemex.loto.events.CellStateUpdate;
import com.lorlemex.loto.events.MissedNumber;
import com.lorlemex.loto.events.RowFull;
import com.lorlemex.loto.events.RowPart;
import com.lorlemex.loto.events.UseFeature;
import com.lorlemex.loto.events.UsingFeature;
import com.lorlemex.loto.events.game.GameAction;
import com.lorlemex.loto.events.game.GameOver;
import com.lorlemex.loto.events.game.GameStart;
import com.lorlemex.loto.ui.adapter.BarrelViewAdapter;
import com.lorlemex.loto.ui.adapter.CardListViewAdapter;
import com.lorlemex.loto.ui.adapter.PlayerGameStatusListViewAdapter;
import com.lorlemex.loto.ui.controls.GameActionsPopupWindow;
import com.lorlemex.loto.ui.controls.ProfilePopupWindow;
import com.lorlemex.loto.ui.dialog.GameOverDialog;
import com.lorlemex.loto.ui.fragments.EventBusObservableFragment;
import com.lorlemex.loto.ui.screen.MergedFragmentsScreen;
import com.lorlemex.loto.util.HowTosUtility;
import com.lorlemex.loto.util.beans.internal.GameOptions;
import com.lorlemex.loto.util.beans.game.Card;
import com.lorlemex.loto.util.beans.game.TapNumber;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.lorlemex.loto.util.beans.user.PlayerInfo;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.beans.user.UserProfilePublic;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.ui.UIObjectCallback;
import com.lorlemex.util.Analytics;
import util.TimerHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

public class GameScreenFragment extends EventBusObservableFragment {
	/**
	 * Feature codes are posted in UseFeature, matched against UsingFeature.type, and used as keys
	 * of gameBean.features.
	 */
	private static final int FEATURE_CODE_AUTO_CLOSE_5 = 1;
	private static final int FEATURE_CODE_HIGHLIGHT = 0;
	/**
	 * Values kept per cell in Card.mask: 0 is open, 1 has a chip, 2 is missed (the number was
	 * drawn while the cell was not checked).
	 */
	private static final int CELL_STATE_NOT_CHECKED = 0;
	private static final int CELL_STATE_CHECKED = 1;
	private static final int CELL_STATE_MISSED = 2;
	/**
	 * Fallback players column count, also used for the player count of the GameOptions built in
	 * onCreateView.
	 */
	private static int PLAYERS_COUNT = 5;
	private static int BARRELS_COUNT = 6;
	View rootView;
	private String LOG = getClass().getSimpleName();

	ProfilePopupWindow profilePopupWindow;
	GameActionsPopupWindow actionsPopupWindow;

	GridView playersGridView;
	GridView barrelsGridview;
	LinearLayout cardsContainer;
	BarrelViewAdapter numbersAdapter;
	PlayerGameStatusListViewAdapter playersAdapter;
	CardListViewAdapter[] cardsAdapters;
	int barrelSize;
	float cardWidth;

	/**
	 * ARGB colours that markRowsOnPlayerInfo uses for full, partial and empty row slots.
	 */
	int row_partial = 0xffffffff;
	int row_full = 0xff58c04e;
	int transparent = 0x00000000;
	private boolean useNumbersHighlighting = false;

	/**
	 * This list is handed to numbersAdapter, and the fragment refills it in place rather than
	 * replacing it, so notifyDataSetChanged sees the new contents.
	 */
	private ArrayList<Integer> numbers = new ArrayList<Integer>();
	private ArrayList<PlayerInfo> players = new ArrayList<PlayerInfo>();
	/**
	 * Index j here matches child j of cardsContainer and the idx captured by that card's click
	 * listeners, so all three must be rebuilt together in initCards.
	 */
	private ArrayList<Card> ownCards = new ArrayList<Card>();

	CurrentGameBean gameBean = CurrentGameBean.getInstance();
	private TimerHelper barrelsTimerWrapper;
	/**
	 * Updated on every barrel event and compared by the watchdog task in setupBarrelTimer.
	 */
	private long lastBarrelTimestamp;
	private int barrelTimeoutExceededCount = 0;
	/**
	 * Armed by the close-missed button when at least 2 gems are held, and disarmed when a
	 * CellStateUpdate lands on a missed cell.
	 */
	private boolean featureState_closeMissedActive = false;
	private UserProfile userProfile = BeanStoreManager.getUserProfile();
	private TextView rubinsCountTextView = null;
	private Button feature_closeMissedButton = null;
	private Button feature_close5CellsButton = null;
	/**
	 * Counts barrel events; every third one re-posts taps still awaiting confirmation.
	 */
	int barrelsDroppedOutCounter = 0;
	private Handler tooltipsHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_gamescreen, container, false);

		// The log line doubles as a check. If getGameOptions() returns null, reading speed throws,
		// and the catch installs options built from stored user settings so the speed read below
		// has a value.
		try {
			Log.i(LOG, "barrels onCreateView " + gameBean.getVisibleBarrels().size() + " " + gameBean.getGameOptions().speed);
		} catch (Exception e) {
			UserSettings settings = BeanStoreManager.getUserSettings();
			gameBean.setGameOptions(new GameOptions(settings.speed, PLAYERS_COUNT, settings.prizes, settings.mode));
		}
		numbers.addAll(gameBean.getVisibleBarrels());
		numbersAdapter = new BarrelViewAdapter(getActivity(), numbers);
		// Speed is a long-style value cast to int for the adapter's turn interval.
		numbersAdapter.setTurnInterval((int) gameBean.getGameOptions().speed);

		playersAdapter = new PlayerGameStatusListViewAdapter(getActivity(), players);

		rubinsCountTextView = (TextView) rootView.findViewById(R.id.currency2TextView);
		playersGridView = (GridView) rootView.findViewById(R.id.playersGridView);

		View buttonHighLightNumbers = rootView.findViewById(R.id.buttonHighLightNumbers);
		buttonHighLightNumbers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_check);
				// Highlighting is only requested while it is off; the UsingFeature reply turns it
				// on locally.
				if (!useNumbersHighlighting) {
					EventBus.getDefault().post(new UseFeature(FEATURE_CODE_HIGHLIGHT));
				} else {
					showToast(R.string.numbers_highlighting_already_enabled);
				}
			}
		});

		tooltipsHandler = new Handler();
		// Two seconds after the view is built: if showOnce returns false, the same hint is still
		// shown with a 7% chance (nextFloat below 0.07).
		tooltipsHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!HowTosUtility.showOnce(getActivity(), R.string.how_to_highlight_num, R.id.buttonHighLightNumbers)) {
					if (new Random().nextFloat() < 0.07f) {
						HowTosUtility.show(getActivity(), R.string.how_to_highlight_num, R.id.buttonHighLightNumbers);
					}
				}
			}
		}, 2000);

		playersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				final long uid = players.get(position).id;
				// The user's own avatar opens the actions popup; any other avatar fetches that
				// player's public profile.
				if (uid == userProfile.id) {
					// people clicked on their own avatar, show actions
					// popup
					showActionsPopup();
				} else {
					soundNotification(R.raw.sound_check);
					// The reply is handled through runOnUiThread because the popup touches views.
					// Any exception, such as getActivity() returning null after detach, goes to
					// Analytics. The popup is created once and reused for later profiles.
					ApplicationWrapper.getInstance().getProtocol().askPublicUserProfile(uid, new UIObjectCallback<UserProfilePublic>() {
						@Override
						public boolean handleMessage(final UserProfilePublic msg) {
							try {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (profilePopupWindow == null) {
											profilePopupWindow = new ProfilePopupWindow(getActivity(), false);
											profilePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
										}
										Log.i(LOG, "askPublicUserProfile " + msg.name);
										profilePopupWindow.setProfile(msg);
										profilePopupWindow.showAsDropDown(view);
									}
								});

							} catch (Exception e) {
								Analytics.sendException(e);
							}
							return false;
						}
					});
				}
			}
		});

		feature_closeMissedButton = (Button) rootView.findViewById(R.id.buttonCloseOneCell);
		feature_closeMissedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_check);
				// Only arms the local flag. The next tap or long tap on a missed cell then posts a
				// TapNumber with the extra true argument.
				if (userProfile.currency2 < 2) {
					showToast(R.string.not_enough_gems);
				} else {
					Log.i(LOG, "featureState_closeMissedActive set to true");
					featureState_closeMissedActive = true;
				}
			}
		});

		feature_close5CellsButton = (Button) rootView.findViewById(R.id.buttonFeature1);
		feature_close5CellsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_check);
				// Needs at least 3 gems. The button is marked active at once, and a later
				// UsingFeature reply can switch it back through UI_toggleNumbersAutoClose.
				if (userProfile.currency2 < 3) {
					showToast(R.string.not_enough_gems);
				} else {
					EventBus.getDefault().post(new UseFeature(FEATURE_CODE_AUTO_CLOSE_5));
					feature_close5CellsButton.setActivated(true);
				}
			}
		});

		barrelsGridview = (GridView) rootView.findViewById(R.id.barrelsGridView);
		barrelsGridview.setNumColumns(BARRELS_COUNT);
		barrelsGridview.setAdapter(numbersAdapter);

		cardsContainer = (LinearLayout) rootView.findViewById(R.id.cardsContainer);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG, "resume");
		// Barrel size depends on the strip's measured width, which is known only after layout, so
		// sizing happens in a one-shot layout listener.
		barrelsGridview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The width is split into BARRELS_COUNT + 0.2 slots. For example, 620 px / 6.2 =
				// 100 px per barrel, and the strip height becomes 120 px.
				int barrelSize = (int) (barrelsGridview.getWidth() / (BARRELS_COUNT + 0.2f));
				numbersAdapter.setBarrelSize(barrelSize);
				Log.i(LOG, "barrelSize " + barrelSize);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) barrelsGridview.getLayoutParams();
				params.height = (int) (1.2f * barrelSize);
				params.addRule(RelativeLayout.ALIGN_BOTTOM);
				barrelsGridview.setLayoutParams(params);
				// Removed after the first call so sizing runs once per onResume; each resume
				// registers a fresh listener.
				barrelsGridview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				Log.i(LOG, "barrelsGridview onGlobalLayout " + gameBean.getVisibleBarrels().size());
				initBarrelsGridview();
			}
		});

		ArrayList<Card> cc = gameBean.ownCards;
		// With no cards in the bean yet, the cards are drawn later by the CardsList event.
		if (cc != null && cc.size() > 0) {
			initCards(CurrentGameBean.getInstance().ownCards);
		}

		initPlayersGridview();

		rubinsCountTextView.setText(userProfile.currency2.toString());

		GameOptions options = gameBean.getGameOptions();
		// The watchdog runs only for speeds above 1000, with a limit of 2.5 × speed. For example,
		// speed 2000 gives 5000 ms without a barrel.
		if (options != null && options.speed > 1000) {
			setupBarrelTimer((int) (2.5f * options.speed));
		}

		Log.i(LOG, "gameBean.features.size() " + gameBean.features.size());
		Log.i(LOG, "gameBean.features.get(0) " + gameBean.features.get(FEATURE_CODE_HIGHLIGHT));
		Log.i(LOG, "gameBean.features.get(1) " + gameBean.features.get(FEATURE_CODE_AUTO_CLOSE_5));

		// Restores feature states kept in gameBean.features, so a resumed screen shows
		// highlighting or auto-close as they were.
		if (gameBean.features.containsKey(FEATURE_CODE_HIGHLIGHT)) {
			Log.i(LOG, "gameBean.features.containsValue(FEATURE_CODE_HIGHLIGHT) " + gameBean.features.get(FEATURE_CODE_HIGHLIGHT));
			UI_toggleNumbersHighlighting(gameBean.features.get(FEATURE_CODE_HIGHLIGHT));
		}
		if (gameBean.features.containsKey(FEATURE_CODE_AUTO_CLOSE_5)) {
			UI_toggleNumbersAutoClose(gameBean.features.get(FEATURE_CODE_AUTO_CLOSE_5));
		}
	}

	/**
	 * The popup is created once and anchored below the barrel strip.
	 */
	private void showActionsPopup() {
		if (actionsPopupWindow == null) {
			actionsPopupWindow = new GameActionsPopupWindow(getActivity());
		}
		actionsPopupWindow.showAsDropDown(barrelsGridview);
	}

	/**
	 * Every second, after a 1-second delay, checks how long it has been since the last barrel.
	 * Each tick over the limit bumps barrelTimeoutExceededCount. A toast appears when the count is
	 * 1, 5, 9 and so on, which means the second, sixth and tenth late ticks. The toast goes
	 * through runOnUiThread because it touches the UI.
	 */
	private void setupBarrelTimer(final int maxBarrelTimeout) {
		Log.i(LOG, "setupBarrelTimer " + maxBarrelTimeout);
		lastBarrelTimestamp = System.currentTimeMillis();
		barrelsTimerWrapper = new TimerHelper();

		barrelsTimerWrapper.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (System.currentTimeMillis() - lastBarrelTimestamp > maxBarrelTimeout) {
					if (barrelTimeoutExceededCount % 4 == 1) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast(R.string.unstable_connection);
								Analytics.sendGAEvent("net", "slow-UI");
							}
						});
					}
					barrelTimeoutExceededCount++;
				}
			}
		}, 1000, 1000);
	}

	/**
	 * Receives the full list of visible barrels, replacing the old contents of numbers.
	 */
	public void onEventMainThread(ArrayList<Integer> barrels) {
		numbers.clear();
		numbers.addAll(barrels);
		numbersAdapter.notifyDataSetChanged();
		// Only element 0 is highlighted here. Earlier numbers were highlighted when they arrived
		// or when the feature was enabled.
		if (useNumbersHighlighting && barrels.size() > 0) {
			highLightNumber(barrels.get(0));
		}
		// Resets the watchdog in setupBarrelTimer.
		lastBarrelTimestamp = System.currentTimeMillis();
		if (barrels.size() > 0) {
			soundNotification(R.raw.barrel);
		}

		barrelsDroppedOutCounter++;
		// On the 3rd, 6th, 9th and later multiples of three barrel events, pending taps are sent
		// again.
		if (barrelsDroppedOutCounter % 3 == 0) {
			if (gameBean.tapsAwaitingConfirmation.size() > 0) {
				// The pending list is copied and cleared before re-posting, since handlers of
				// TapNumber may add the same taps back into tapsAwaitingConfirmation.
				List<TapNumber> newList = new ArrayList<TapNumber>(gameBean.tapsAwaitingConfirmation);
				gameBean.tapsAwaitingConfirmation.clear();
				for (TapNumber number : newList) {
					EventBus.getDefault().post(number);
				}
			}
		}
	}

	/**
	 * Keeps the local gem count in step, because the feature buttons check userProfile.currency2
	 * before acting.
	 */
	public void onEventMainThread(UserProfile event) {
		rubinsCountTextView.setText(event.currency2.toString());
		userProfile.currency2 = event.currency2;
	}

	public void onEventMainThread(CardsList event) {
		Log.i(LOG, "cards event " + event.data.size());
		initCards(event.data);
	}

	/**
	 * Maps a number to its card column: 1–9 is column 0, 47 is column 4, and both 80–89 and 90 are
	 * column 8. Each card is a flat list of rows of 9 cells, so positions col, col+9, col+18 and
	 * so on are checked. For 47 that means positions 4, 13 and 22. Only open cells holding the
	 * number get the light background. Card view j is assumed to be ownCards j, and any exception
	 * is only printed.
	 */
	private void highLightNumber(int num) {
		int col = (num == 90) ? 8 : (num / 10);
		try {
			int cellsCount, pos;
			for (int j = 0; j < ownCards.size(); j++) {
				Card card = ownCards.get(j);
				cellsCount = card.cells.size();
				for (int i = 0; i < cellsCount; i += 9) {
					pos = i + col;
					if (card.cells.get(pos) == num && card.mask.get(pos) == CELL_STATE_NOT_CHECKED) {
						GridView view = (GridView) cardsContainer.getChildAt(j);
						View v = view.getChildAt(pos).findViewById(R.id.maskImageView);
						v.setBackgroundResource(R.drawable.cell_light);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same column search as highLightNumber. Every matching cell that is not checked,
	 * whether open or already missed, is stored as missed and drawn with the fail image.
	 */
	public void onEventMainThread(MissedNumber event) {
		final int val = event.value;
		int cellsCount, col, pos;
		col = (val == 90) ? 8 : (val / 10);
		try {
			for (int j = 0; j < ownCards.size(); j++) {
				Card card = ownCards.get(j);
				cellsCount = card.cells.size();
				for (int i = 0; i < cellsCount; i += 9) {
					pos = i + col;
					if (card.cells.get(pos) == val && card.mask.get(pos) != CELL_STATE_CHECKED) {
						// The close-missed hint is only offered while the feature is not armed:
						// always via showOnce, otherwise at a 7% chance.
						if (!featureState_closeMissedActive) {
							if (!HowTosUtility.showOnce(getActivity(), R.string.how_to_mark_missed_cell, R.id.buttonCloseOneCell)) {
								if (new Random().nextFloat() < 0.07f) {
									HowTosUtility.show(getActivity(), R.string.how_to_mark_missed_cell, R.id.buttonCloseOneCell);
								}
							}
						}

						// The mask is updated before the view, so later taps read the missed state
						// even if the view lookup throws.
						card.mask.set(pos, CELL_STATE_MISSED);
						GridView cardGridView = (GridView) cardsContainer.getChildAt(j);
						View v = ((RelativeLayout) cardGridView.getChildAt(pos)).findViewById(R.id.maskImageView);
						v.setBackgroundResource(R.drawable.cell_fail);
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG, val + "");
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the watchdog so it cannot call getActivity() while paused. onResume starts a new
		// one when speed allows.
		stopTimerWrapers();
		if (tooltipsHandler != null) {
			tooltipsHandler.removeCallbacksAndMessages(null);
		}
	}

	private void stopTimerWrapers() {
		if (barrelsTimerWrapper != null) {
			barrelsTimerWrapper.cancel();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(LOG, "onStop");
		// Drops cards and views. initCards looks cardsContainer up again from rootView because it
		// is nulled here.
		playersAdapter.clear();
		numbersAdapter.clear();
		ownCards.clear();

		cardsAdapters = null;
		if (cardsContainer != null) {
			cardsContainer.removeAllViews();
			cardsContainer = null;
		}
		playersAdapter.clear();
		profilePopupWindow = null;
		actionsPopupWindow = null;
	}

	public void onEventMainThread(RowPart event) {
		int pos = getPlayerPos(event.user);
		Log.i(LOG, "partial " + event.user + " " + event.val + " " + pos);
		if (pos >= 0) {
			PlayerInfo status = players.get(pos);
			// Only a change in the partial count plays the sound and redraws the indicator, so
			// repeated events are ignored.
			if (status.getRowsPartial() != event.val) {
				soundNotification(R.raw.sound_got_it);
				status.setRowsPartial(event.val);
				players.set(pos, status);
				ViewGroup rowsIndicator = (ViewGroup) playersGridView.getChildAt(pos).findViewById(R.id.rows_indicator);
				int partial = status.getRowsPartial();
				int full = status.getRowsFull();
				markRowsOnPlayerInfo(rowsIndicator, partial, full);
			}
		}
	}

	/**
	 * Colours the three row slots, with full taking precedence over partial. For partial 2 and
	 * full 1, slot 1 is full, slot 2 is partial and slot 3 is transparent.
	 */
	private void markRowsOnPlayerInfo(ViewGroup rowsIndicator, int partial, int full) {

		for (int i = 1; i <= 3; i++) {
			if (i <= full) {
				rowsIndicator.getChildAt(i - 1).setBackgroundColor(row_full);
			} else if (i <= partial) {
				rowsIndicator.getChildAt(i - 1).setBackgroundColor(row_partial);
			} else {
				rowsIndicator.getChildAt(i - 1).setBackgroundColor(transparent);
			}
		}
	}

	public void onEventMainThread(RowFull event) {
		int pos = getPlayerPos(event.user);
		Log.i(LOG, "full " + event.user + " " + event.val + " " + pos);
		if (pos >= 0) {
			PlayerInfo status = players.get(pos);
			// Unlike RowPart, this always stores the value, plays the sound and redraws.
			status.setRowsFull(event.val);
			players.set(pos, status);
			soundNotification(R.raw.sound_got_it);
			ViewGroup rowsIndicator = (ViewGroup) playersGridView.getChildAt(pos).findViewById(R.id.rows_indicator);
			int partial = status.getRowsPartial();
			int full = status.getRowsFull();
			markRowsOnPlayerInfo(rowsIndicator, partial, full);
			Log.i(LOG, "full " + event.user + " " + event.val + players.get(pos).getRowsFull());
		}
	}

	/**
	 * Compares Long ids with equals and returns -1 when the player is not listed, which callers
	 * check before indexing.
	 */
	private int getPlayerPos(Long id) {
		for (int i = 0; i < players.size(); i++) {
			if (players.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * idx is the card index fixed when the grid was built. position is decomposed as row =
	 * position / 9 and cell = position % 9, so position 13 is row 1, cell 4.
	 */
	private AdapterView.OnItemClickListener getCardViewOnclickListener(final int idx) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					Card card = ownCards.get(idx);
					final Integer val = card.cells.get(position);
					final Integer state = card.mask.get(position);
					// Value 0 marks an empty cell, and checked cells ignore taps.
					if (val != 0 && state != CELL_STATE_CHECKED) {
						soundNotification(R.raw.sound_barrel);
						View mask = v.findViewById(R.id.maskImageView);
						// The chip is drawn at half alpha as pending; CellStateUpdate sets it to
						// full alpha once the state is confirmed.
						mask.setAlpha(0.5f);
						mask.setBackgroundResource(R.drawable.chip);

						if (state == CELL_STATE_MISSED) {
							if (featureState_closeMissedActive) {
								Analytics.sendGAEvent("game", "close missed");
								EventBus.getDefault().post(new TapNumber(idx, position / 9, position % 9, val, true));
							} else {
								mask.setBackgroundResource(R.drawable.cell_fail);
								mask.setAlpha(1f);
							}
						} else {
							EventBus.getDefault().post(new TapNumber(idx, position / 9, position % 9, val));
						}
					}
				} catch (NullPointerException e) {
					Analytics.sendGAEvent("exception", e.getMessage());
				}
			}
		};
	}

	/**
	 * A long press on a missed cell posts the close-missed tap whether or not
	 * featureState_closeMissedActive is set. It returns true to consume the press, or false when a
	 * NullPointerException was caught.
	 */
	private AdapterView.OnItemLongClickListener getCardViewOnLongClickListener(final int idx) {
		return new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				boolean ret = true;
				try {
					Card card = ownCards.get(idx);
					final Integer val = card.cells.get(position);
					final Integer state = card.mask.get(position);
					Log.i(LOG, "long tap " + val + " " + state);
					if (state == CELL_STATE_MISSED) {
						soundNotification(R.raw.sound_barrel);
						Log.i(LOG, "long tap " + val + " " + state + " missed " + featureState_closeMissedActive);
						View mask = view.findViewById(R.id.maskImageView);
						mask.setAlpha(0.5f);
						mask.setBackgroundResource(R.drawable.chip);
						Analytics.sendGAEvent("game", "close missed long");
						EventBus.getDefault().post(new TapNumber(idx, position / 9, position % 9, val, true));
					}
				} catch (NullPointerException e) {
					Analytics.sendGAEvent("exception", e.getMessage());
					ret = false;
				}
				return ret;
			}
		};
	}

	public void onEventMainThread(CellStateUpdate event) {
		// Same flat layout as the card lists: card rows of 9 cells, so row 2, cell 3 is index 21.
		int posInArray = event.row * 9 + event.cell;
		ArrayList<Integer> mask = ownCards.get(event.card).mask;

		// A confirmed update on a missed cell disarms the close-missed feature, so each button
		// press covers one cell.
		if (mask.get(posInArray) == CELL_STATE_MISSED) {
			featureState_closeMissedActive = false;
			mask.set(posInArray, CELL_STATE_MISSED);
		}
		mask.set(posInArray, event.state);

		GridView view = (GridView) cardsContainer.getChildAt(event.card);
		View maskView = ((RelativeLayout)view.getChildAt(posInArray)).findViewById(R.id.maskImageView);
		// Full alpha clears the half-alpha pending look set by the tap listeners.
		maskView.setAlpha(1f);
		switch (event.state) {
			case CELL_STATE_NOT_CHECKED:
				maskView.setBackgroundResource(R.color.transparent);
				break;
			case CELL_STATE_CHECKED:
				maskView.setBackgroundResource(R.drawable.chip);
				break;
			case CELL_STATE_MISSED:
				maskView.setBackgroundResource(R.drawable.cell_fail);
				break;
		}
	}

	/**
	 * Stops any view Animation before a new animator set starts on the same view; failures are
	 * only printed.
	 */
	private void cancelAnimation(View view) {
		try {
			Animation animation = view.getAnimation();
			if (animation != null) {
				animation.cancel();
			}
			view.clearAnimation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * While highlighting is on, its button is disabled.
	 */
	private void UI_toggleNumbersHighlighting(boolean state) {
		useNumbersHighlighting = state;
		rootView.findViewById(R.id.buttonHighLightNumbers).setEnabled(!state);
		if (state) {
			showToast(R.string.numbers_highlighting_already_enabled);
		}
	}

	private void UI_toggleNumbersAutoClose(boolean state) {
		feature_close5CellsButton.setActivated(state);
		if (!state) {
			showToast(R.string.feature_autoclose_disabled);
		}
	}

	public void onEventMainThread(UsingFeature event) {
		Log.i(LOG, "onEventMainThread(UsingFeature) " + event.toString());
		// Feature replies arrive here. For highlighting, a false status is reported as not having
		// enough gems.
		switch (event.type) {
			case FEATURE_CODE_AUTO_CLOSE_5:
				UI_toggleNumbersAutoClose(event.status);
				break;
			case FEATURE_CODE_HIGHLIGHT:
				if (!event.status) {
					showToast(R.string.not_enough_gems);
				} else {
					Analytics.sendGAEvent("game", "highlight");
					UI_toggleNumbersHighlighting(event.status);
					// highlight numbers that were already drawn
					for (int i = 0; i < numbers.size(); i++) {
						highLightNumber(numbers.get(i));
					}
				}
				break;
			default:
				break;
		}
	}

	private void initBarrelsGridview() {
		numbers.clear();
		Log.i(LOG, "init BarrelsGridview " + gameBean.getVisibleBarrels().size());
		numbers.addAll(gameBean.getVisibleBarrels());
	}

	private void initPlayersGridview() {
		GameOptions gameOptions = gameBean.getGameOptions();
		// One column per player from the game options, or PLAYERS_COUNT when options are missing
		// or report no users.
		if (gameOptions != null && gameOptions.users > 0) {
			Log.i(LOG, "opts: " + gameOptions.users + " " + gameOptions.speed + " ");
			playersGridView.setNumColumns((int) gameOptions.users);
		} else {
			playersGridView.setNumColumns(PLAYERS_COUNT);
		}
		playersGridView.setAdapter(playersAdapter);

		players.clear();
		ArrayList<PlayerInfo> playerInfos = CurrentGameBean.getInstance().players;
		// Moves the user's own entry to the front of the shared bean list in place. For example,
		// [A, B, Me, C] becomes [Me, A, B, C], so the own avatar is position 0.
		for (int i = 0; i < playerInfos.size(); i++) {
			PlayerInfo player = playerInfos.get(i);
			if (userProfile.id.equals(player.id)) {
				playerInfos.remove(i);
				playerInfos.add(0, player);
			}
		}
		players.addAll(playerInfos);
		Log.i(LOG, "refreshPlayers " + players.size());
		playersAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds one GridView per card and ties its listeners to index i. ownCards, cardsAdapters and
	 * the container children therefore stay aligned.
	 */
	public void initCards(ArrayList<Card> cards) {
		Log.w(LOG, "init cards " + cards.size());

		if (cardsContainer == null) {
			cardsContainer = (LinearLayout) rootView.findViewById(R.id.cardsContainer);
		}

		cardsContainer.removeAllViews();
		ownCards.clear();
		ownCards.addAll(cards);
		int cardsCount = ownCards.size();
		cardsAdapters = new CardListViewAdapter[cardsCount];

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Margins are in pixels: a 5 px gap below each card.
		layoutParams.setMargins(0, 0, 0, 5);
		GridView cardView;
		CardListViewAdapter adapter;
		for (int i = 0; i < cardsCount; i++) {
			cardView = (GridView) getActivity().getLayoutInflater().inflate(R.layout.card_item, null);
			cardsContainer.addView(cardView, layoutParams);

			adapter = new CardListViewAdapter(getActivity(), ownCards.get(i).getCard());
			cardsAdapters[i] = adapter;
			cardView.setAdapter(adapter);
			cardView.setOnItemClickListener(getCardViewOnclickListener(i));
			cardView.setOnItemLongClickListener(getCardViewOnLongClickListener(i));
		}

		try {
			// Cards may arrive after highlighting was enabled, so the drawn numbers are
			// highlighted again on the new views.
			if (useNumbersHighlighting) {
				rootView.findViewById(R.id.buttonHighLightNumbers).setEnabled(false);
				for (Integer n : numbers) {
					highLightNumber(n);
				}
			}
		} catch (NullPointerException npe) {
		}
	}

	public void onEventMainThread(GameOver event) {
		// Stops the watchdog before showing the result dialog. The OK button hands over to the
		// activity's results screen.
		stopTimerWrapers();
		new GameOverDialog(getActivity(), event.beans, event.barrelsLeft) {
			@Override
			public void onOk() {
				((MergedFragmentsScreen) GameScreenFragment.this.getActivity()).showResultsFragment();
			}
		}.show();
	}

	public void onEventMainThread(GameStart event) {
		showToast(R.string.game_starting);
	}

	public void onEventMainThread(GameAction event) {
		PlayerInfo playerInfo = gameBean.getPlayerInfo(event.uid);
		// A player missing from the adapter gives a negative position. getChildAt then returns
		// null, and the exception is sent to Analytics.
		int pos = playersAdapter.getPosition(playerInfo);
		Log.i(LOG, "GameAction event " + pos);
		try {
			View actionMask = playersGridView.getChildAt(pos).findViewById(R.id.actionMask);
			animatePlayerAction(actionMask, event.res);
			// Only actions by other players play a sound.
			if (!userProfile.id.equals(event.uid)) {
				soundNotification(R.raw.sound_notification);
			}
		} catch (Exception e) {
			Analytics.sendException(e);
		}
	}

	/**
	 * Fades in to full alpha and grows to 1.2× for 1 s, then fades out over 2 s, 3 s in all. The
	 * action image is set as the background at the start and cleared to transparent at the end.
	 */
	private void animatePlayerAction(final View playerInfoContainer, final @DrawableRes int actionResource) {
		cancelAnimation(playerInfoContainer);

		AnimatorSet animatorSet = new AnimatorSet();

		AnimatorSet growAnimatorSet = new AnimatorSet();
		growAnimatorSet.setDuration(1000);
		growAnimatorSet.playTogether(ObjectAnimator.ofFloat(playerInfoContainer, View.ALPHA, 0, 0.5f, 1, 1, 1),
				ObjectAnimator.ofFloat(playerInfoContainer, View.SCALE_X, 1, 1.2f),
				ObjectAnimator.ofFloat(playerInfoContainer, View.SCALE_Y, 1, 1.2f));

		ObjectAnimator fadeoutAnimator = ObjectAnimator.ofFloat(playerInfoContainer, View.ALPHA, 1, 0);
		fadeoutAnimator.setDuration(2000);

		animatorSet.playSequentially(growAnimatorSet, fadeoutAnimator);

		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				playerInfoContainer.setAlpha(0);
				playerInfoContainer.setBackgroundResource(actionResource);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				playerInfoContainer.setBackgroundResource(R.color.transparent);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		animatorSet.start();
	}
}
