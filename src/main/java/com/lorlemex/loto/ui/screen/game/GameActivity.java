/*
 * Runs the in-game screen: it shows the drawn barrels, each player's row progress, the user's own
 * cards and the paid in-game features, and it turns taps on card cells into mark requests to the
 * server. Server traffic reaches it through the event consumers and message handlers that onResume
 * registers on the client and onPause unregisters. Those callbacks read the shared CurrentGameBean
 * singleton and copy its lists into the local visibleBarrels, players and cards lists that back
 * the grids, then redraw. A once-a-second timer compares the time since the last barrel with a
 * limit derived from the game speed and warns about a slow connection. When the game ends, a
 * results dialog and then a results panel are shown, and showResults clears the bean's game state
 * afterwards.
 */
package com.lorlemex.loto.ui.screen.game;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.BarrelAdapter;
import app.adapter.CardCellAdapter;
import app.adapter.GameAvatarAdapter;
import app.adapter.ResultsGridAdapter;
import app.dialogs.GameOverDialog;
import app.dialogs.InvitePickDialog;
import app.dialogs.MessageDialog;
import app.dialogs.RatingDialog;
import app.ui.UiUtils;
import app.ui.popup.ActionsPopup;
import app.user.UserSession;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.screen.BaseScreenActivity;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.lorlemex.loto.util.beans.internal.ConversationMessage;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.GameOptions;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.loto.util.beans.internal.UserRelation;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.lorlemex.ui.TextProgressView;

import org.json.simple.JSONObject;

import helpers.PartnerAppInstaller;

import com.lorlemex.loto.util.Const;
import com.lorlemex.loto.util.ads.AdManager;

import com.lorlemex.loto.events.game.CellStateUpdate;
import com.lorlemex.loto.events.game.GameOver;
import game.GameRecord;
import game.Smiley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.TimerTask;

import com.lorlemex.loto.util.beans.game.Card;

import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.beans.user.PlayerInfo;

import net.garrobex.DataCallback;
import net.garrobex.CommandHandler;

import com.lorlemex.ui.SoundManager;

import com.lorlemex.loto.events.UserCollectedRow;
import com.lorlemex.loto.events.UsingFeature;

import util.Logger;
import util.TimerHelper;

import settings.DeviceSettings;

import anim.AnimationHelper;

public class GameActivity extends BaseScreenActivity {
	/**
	 * Column count of the players grid; fillPlayersGridView also divides the player count by it.
	 */
	private static int playersColumns = 5;
	TextProgressView gameStatusView;
	BarrelAdapter barrelsAdapter;
	GridView barrelsGrid, playersGrid;
	int barrelSize;
	GameAvatarAdapter playersAdapter;
	LinearLayout cardsContainer;
	CardCellAdapter[] cardAdapters;
	/**
	 * Read once, when the activity instance is constructed, so a change to the session's speech
	 * flag made later is not seen by this instance.
	 */
	private boolean speechEnabled = UserSession.isSpeechOn();

	/**
	 * The list that barrelsAdapter wraps from onCreate onward, so it is cleared and refilled in
	 * place rather than replaced.
	 */
	private ArrayList<Integer> visibleBarrels = new ArrayList<>();
	/**
	 * The list that playersAdapter wraps. sortPlayers reorders it in place, so a position in it is
	 * also the position in the players grid.
	 */
	private ArrayList<PlayerInfo> players = new ArrayList<>();
	/**
	 * Copy of the bean's own cards. Index i here matches child i of cardsContainer and
	 * cardAdapters[i], and it is the card index sent with each mark.
	 */
	ArrayList<Card> cards;
	CurrentGameBean gameBean = CurrentGameBean.getInstance();
	ArrayList<BaseUserProfile> invitedUsers = null;
	private TimerHelper barrelTimer;
	/**
	 * Written on the UI thread whenever barrels arrive, and read by the timer's thread to measure
	 * the gap since the last barrel.
	 */
	private long lastBarrelTime;
	/**
	 * Counts timer ticks that found the gap over the limit. Its value modulo 3 decides which of
	 * those ticks show the toast, and startBarrelTimer does not reset it.
	 */
	private int missedTicks = 0;
	/**
	 * One-shot mode armed by the close-cell button. The next tap on a missed cell (mask state 2)
	 * uses it up.
	 */
	private boolean closeMissedActive = false;
	ActionsPopup featuresPopup;
	Button inviteButton;
	TextView hintsView;
	private UserProfile profile = UserSession.readProfile();
	private TextView currencyView = null;
	private Button closeCellButton = null;
	private Button feature1Button = null;
	int barrelCount = 0;
	/**
	 * Static map from a barrel number to its raw speech resource id, shared by every instance and
	 * filled by loadSpeechSounds.
	 */
	private static HashMap<Integer, Integer> speechSoundIds;
	private Long userId = UserSession.readProfile().id;
	Random random = new Random();

	/**
	 * Linear search of the players list by id. It returns the index in the current (sorted) order,
	 * or -1 when the id is absent.
	 */
	private int findPlayerIndex(Long userId) {
		for (int i = 0; i < players.size(); i++) {
			if (players.get(i).id.equals(userId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Picks one label at random from the share labels, replaces "%s" with the points and appends
	 * the store URL on a new line; for example, 120 points gives the chosen label with "120" in
	 * place of %s.
	 */
	private String buildShareText(long points) {
		String[] scoreLabels = getResources().getStringArray(R.array.share_result_labels);
		return scoreLabels[random.nextInt(scoreLabels.length)].replace("%s", points + "") + "\n" + getStoreUrl();
	}

	/**
	 * Cards are 9 cells wide and a number's column is its tens digit, with 90 forced into the last
	 * column. For 47 the column is 4, so the loop checks cells 4, 13 and 22. Only cells whose mask
	 * is 0 get the highlight. A cell whose view is not created yet (null child) is skipped.
	 */
	private void highlightNumber(int number) {
		final int col = number == 90 ? 8 : number / 10;

		try {
			for (int cardId = 0; cardId < cards.size(); cardId++) {
				Card card = cards.get(cardId);
				// Steps one row of 9 at a time, so j + col stays inside the list only while
				// card.cells holds whole rows of 9.
				for (int j = 0; j < card.cells.size(); j += 9) {
					int cellIndex = j + col;
					Integer cellNumber = card.cells.get(cellIndex);
					if (cellNumber == number && card.mask.get(cellIndex) == 0) {

						GridView cardLayout = (GridView) cardsContainer.getChildAt(cardId);

						View itemview = cardLayout.getChildAt(cellIndex);
						Log.i(tag, "highLightNumber num=" + number + " " + card.cells.get(cellIndex) + " pos=" + cellIndex + " i=" + j + " col=" + col + " itemview==null?" + (itemview == null) + " childs=" + cardLayout.getChildCount() + " cards=" + cardsContainer.getChildCount());

						if (itemview != null) {
							View maskImage = itemview.findViewById(R.id.maskImageView);
							maskImage.setBackgroundResource(R.drawable.cell_light);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recopies the bean's visible barrels into the adapter's list and redraws the barrel strip.
	 */
	private void refreshBarrels() {
		visibleBarrels.clear();
		Log.i(tag, "init BarrelsGridview " + gameBean.getVisibleBarrels().size());
		visibleBarrels.addAll(gameBean.getVisibleBarrels());
		barrelsAdapter.notifyDataSetChanged();
	}

	/**
	 * Orders players by a score of full rows × 10 + partial rows, with 100 added for the current
	 * device user, highest first. For example, the user with nothing scores 100 while a rival with
	 * 2 full rows and 1 partial row scores 21, so the user stays first until another player's
	 * score passes theirs. Equal scores compare as 0.
	 */
	private void sortPlayers() {
		Comparator<PlayerInfo> comparator = new Comparator<PlayerInfo>() {
			@Override
			public int compare(PlayerInfo p1, PlayerInfo p2) {
				long uid = DeviceSettings.currentUserId();
				int i1 = p1.getRowsFull() * 10 + p1.getRowsPartial() + (p1.id.longValue() == uid ? 100 : 0);
				int i2 = p2.getRowsFull() * 10 + p2.getRowsPartial() + (p2.id.longValue() == uid ? 100 : 0);
				if (i2 == i1) {
					return 0;
				} else {
					return i2 < i1 ? -1 : 1;
				}
			}
		};
		Collections.sort(players, comparator);
		playersAdapter.notifyDataSetChanged();
	}

	/**
	 * Each second, after a one-second delay, a timer task on a background thread checks whether
	 * more than referenceDiffMillis has passed since the last barrel. On each overdue tick it
	 * increments missedTicks. Because the count is tested before the increment, the toast appears
	 * on the overdue ticks where the count is 1, 4, 7 and so on. The toast is posted with
	 * runOnUiThread because the task is off the UI thread.
	 */
	private void startBarrelTimer(final int referenceDiffMillis) {
		Log.i(tag, "setting up BarrelTimer " + referenceDiffMillis);
		// Cancels any earlier timer so only one watcher runs at a time.
		stopBarrelTimer();
		// Resets the baseline so a freshly started timer does not count the time before it was
		// started as a gap.
		lastBarrelTime = System.currentTimeMillis();
		barrelTimer = new TimerHelper();
		barrelTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				long diff = System.currentTimeMillis() - lastBarrelTime;
				if (diff > referenceDiffMillis) {
					if (missedTicks % 3 == 1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								toastResource(R.string.unstable_connection);
								Logger.logInfo("net", "slow-UI");
							}
						});
					}
					missedTicks++;
				}
			}
		}, 1000, 1000);

	}

	/**
	 * The popup is created on first use and then reused, anchored under the barrel strip.
	 */
	private void showFeaturesPopup() {
		if (featuresPopup == null) {
			featuresPopup = new ActionsPopup(this);
		}
		featuresPopup.showAsDropDown(barrelsGrid);
	}

	/**
	 * Applies the server's answer for the auto-close feature to the button's activated state, and
	 * toasts when the answer is negative.
	 */
	private void setAutoCloseEnabled(boolean value) {
		feature1Button.setActivated(value);
		if (!value) {
			toastResource(R.string.feature_autoclose_disabled);
		}
	}

	/**
	 * Disables the highlight button once highlighting is on, so it cannot be requested twice.
	 */
	private void setHighlightEnabled(boolean enabled) {
		View button = findViewById(R.id.buttonHighLightNumbers);
		button.setEnabled(!enabled);
		if (enabled) {
			toastResource(R.string.numbers_highlighting_already_enabled);
		}
	}

	/**
	 * A persisted counter walks through the hints array, showing one hint per call and advancing
	 * by one. With 5 hints, the call that reads 5 returns without showing anything, so each hint
	 * is shown once across sessions.
	 */
	private void showRandomHint() {
		int hintIndex = UserSession.readInt("randomtipsCnt");
		String[] arr = getResources().getStringArray(R.array.hints);
		if (hintIndex >= arr.length) {
			return;
		}
		hintsView.setVisibility(View.VISIBLE);
		hintsView.setText(arr[hintIndex]);
		UserSession.writeInt("randomtipsCnt", hintIndex + 1);
	}

	/**
	 * The code argument is a drawable resource, played on the player's action mask in the grid. An
	 * unknown user gives position -1; getChildAt then returns null, and the resulting exception is
	 * caught and logged.
	 */
	public void onGameAction(long userId, final int code) {
		final int position = findPlayerIndex(userId);
		Log.i(tag, "GameAction event " + position + " " + playersAdapter.getCount());
		try {
			View child = playersGrid.getChildAt(position);
			playActionAnimation(child.findViewById(R.id.actionMask), code);
			// The notification sound plays only for actions by other players.
			if (!profile.id.equals(userId)) {
				playSound(R.raw.sound_notification);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Stops the barrel watcher, shows the game-over dialog and records the game in the saved
	 * profile. The dialog's continue callback opens the results panel directly only when the
	 * result ad is not ready.
	 */
	public void showGameResults(ArrayList<GameResultsBean> results, ArrayList<Integer> barrelsLeft) {
		stopBarrelTimer();
		new GameOverDialog(this, results, barrelsLeft) {
			@Override
			public void onContinue() {
				if (!GameActivity.this.isResultAdReady()) {
					GameActivity.this.showResults();
				}
			}
		}.show();
		UserProfile profile = UserSession.readProfile();
		profile.games_all++;
		profile.played_last_time = true;
		UserSession.saveProfile(profile);
		UserSession.incrementWinCount();
	}

	private void stopBarrelTimer() {
		if (barrelTimer != null) {
			barrelTimer.cancel();
		}
	}


	/**
	 * Uses the same column mapping as highlightNumber, but paints the fail drawable on the
	 * matching cell whatever its mask state is. Numbers of 0 or below are ignored.
	 */
	public void markMissedBarrel(int number) {
		if (number <= 0) {
			return;
		}
		try {
			final int col = number == 90 ? 8 : number / 10;
			ArrayList<Card> list = cards;
			for (int cardId = 0; cardId < list.size(); cardId++) {
				Card card = list.get(cardId);

				for (int j = 0; j < card.cells.size(); j += 9) {
					int cellIndex = j + col;
					Integer cellNumber = card.cells.get(cellIndex);
					if (cellNumber == number) {

						GridView cardLayout = (GridView) cardsContainer.getChildAt(cardId);
						RelativeLayout child = (RelativeLayout) cardLayout.getChildAt(cellIndex);
						View mask = child.findViewById(R.id.maskImageView);
						mask.setBackgroundResource(R.drawable.cell_fail);

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When no room is available, the user is sent back to the new-game screen after the base
	 * handling.
	 */
	@Override
	protected void onNoRoomError() {
		super.onNoRoomError();
		openScreen(NewGameScreenActivity.class);
	}

	/**
	 * Numbers that have a loaded speech clip are spoken, and every other number plays the generic
	 * barrel sound. For example, 44 is in the speech list and 45 falls back to the generic sound.
	 */
	public void playBarrelSound(int number) {
		if (speechEnabled) {
			Integer soundId = speechSoundIds.get(number);
			if (soundId != null) {
				SoundManager.getInstance().play(soundId);
				return;
			}
		}
		playSound(R.raw.barrel);
	}

	/**
	 * Treats the first element of the list as the barrel just drawn: it is highlighted when that
	 * feature is on, and its sound is played. Updating lastBarrelTime is what keeps the timer from
	 * counting a gap.
	 */
	public void onBarrelsUpdated(final ArrayList<Integer> barrels) {
		visibleBarrels.clear();
		visibleBarrels.addAll(barrels);
		barrelsAdapter.notifyDataSetChanged();
		if (barrels.size() > 0) {
			if (gameBean.featureEnabled(Const.FEATURE_CODE_HIGHLIGHT)) {
				highlightNumber(barrels.get(0));
			}
		}
		lastBarrelTime = System.currentTimeMillis();

		if (barrels.size() > 0) {
			Integer number = barrels.get(0);
			playBarrelSound(number);
		}
		barrelCount++;
	}

	/**
	 * fullRows is the player's total of full rows, not an increment.
	 */
	public void onRowFull(long userId, int fullRows) {

		// Positions come from the current sorted order. A user not in the list is ignored.
		int position = findPlayerIndex(userId);
		Log.i(tag, "full " + userId + " " + fullRows + " " + position);
		if (position < 0) {
			return;
		}
		PlayerInfo player = players.get(position);
		player.setRowsFull(fullRows);
		players.set(position, player);
		playSound(R.raw.sound_got_it);
		// Resorting can move this player, and sortPlayers also notifies the adapter.
		sortPlayers();
		View view = playersGrid.getChildAt(position);
		int count = player.getRowsFull();
		String message;
		if (count == 1) {
			message = getString(R.string.i_collected_row);
		} else {
			message = getString(R.string.i_collected_rows).replace("%s", count + "");
		}

		Log.i(tag, "full " + userId + " " + fullRows + players.get(position).getRowsFull());
	}

	/**
	 * Same flow as onRowFull but for the partial-row total, which the server sends as an absolute
	 * value.
	 */
	public void onRowPartial(long userId, int partialRows) {
		int position = findPlayerIndex(userId);
		Log.i(tag, "partial " + userId + " " + partialRows + " " + position);
		if (position < 0) {
			return;
		}
		PlayerInfo player = players.get(position);
		playSound(R.raw.sound_got_it);
		player.setRowsPartial(partialRows);
		players.set(position, player);
		sortPlayers();
	}

	/**
	 * Plays two phases in sequence: 1 s in which alpha ramps to 1 while the view scales from 1 to
	 * 1.2, then a 2 s fade to 0, for about 3 s in all. The start listener sets the icon background
	 * with alpha 0 so it appears only through the fade-in. The end listener resets the background
	 * to transparent.
	 */
	private void playActionAnimation(final View view, final int bgResourceId) {
		cancelViewAnimation(view);
		int duration = 1000;
		AnimatorSet animatorSet = new AnimatorSet();
		AnimatorSet set1 = new AnimatorSet();
		set1.setDuration(duration);
		ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(view, "alpha", 0, 0.5f, 1, 1, 1f);
		ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.2f);
		ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.2f);
		set1.playTogether(fadeInAnimation, scaleXAnimation, scaleYAnimation);

		ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(2000);

		animatorSet.playSequentially(set1, fadeOutAnimation);

		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				view.setAlpha(0f);
				view.setBackgroundResource(bgResourceId);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				view.setBackgroundResource(R.color.transparent);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		animatorSet.start();
	}

	/**
	 * Cancels any view Animation still attached to the mask before a new one starts. Errors are
	 * only printed.
	 */
	private void cancelViewAnimation(View mask) {
		try {
			Animation anim = mask.getAnimation();
			if (anim != null) {
				anim.cancel();
			}
			mask.clearAnimation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the local list is empty or its size differs from the bean's, it is replaced wholesale.
	 * Otherwise each player is matched by id, and only changed row counts or states are copied,
	 * with a redraw only if something changed. When there are more players than columns (for
	 * example 6 with 5 columns), the grid height is animated to h1, which is 1.1 × (avatar size +
	 * row indicator height + 3dp).
	 */
	private void fillPlayersGridView() {
		boolean needRefresh = true;
		ArrayList<PlayerInfo> receivedPlayers = gameBean.players;
		Log.i(tag, "fillPlayersGridView players.size()=" + players.size());
		Log.i(tag, "fillPlayersGridView gameBean.players.size()=" + receivedPlayers.size());
		if (players.size() < 1 || players.size() != receivedPlayers.size()) {
			players.clear();
			players.addAll(receivedPlayers);
		} else {
			needRefresh = false;
			for (PlayerInfo recPlayer : receivedPlayers) {
				for (PlayerInfo curPlayer : players) {
					if (curPlayer.id.equals(recPlayer.id)) {
						int recFullCount = recPlayer.getRowsFull();
						int recPartialCount = recPlayer.getRowsPartial();
						boolean eq = curPlayer.getRowsFull() == recFullCount &&
								curPlayer.getRowsPartial() == recPartialCount &&
								curPlayer.state == recPlayer.state;
						if (!eq) {
							curPlayer.setRowsFull(recFullCount);
							curPlayer.setRowsPartial(recPartialCount);
							curPlayer.state = recPlayer.state;
							needRefresh = true;
						}
					}
				}
			}
		}
		Log.i(tag, "fillPlayersGridView needRefresh=" + needRefresh);
		if (needRefresh) {
			playersAdapter.notifyDataSetChanged();
		}
		Log.i(tag, "refreshPlayers " + players.size());
		if (playersAdapter.getCount() > playersGrid.getNumColumns()) {
			int rowCount = (int) Math.ceil(playersAdapter.getCount() / playersColumns);
			float dim = getResources().getDimension(R.dimen.gamescreen_player_avatar_size) +
					getResources().getDimension(R.dimen.gamescreen_lines_indicator_height) +
					getResources().getDimension(R.dimen.global_3dp);
			int h1 = (int) (dim * 1.1f);
			Log.i(tag, "heights " + (rowCount * h1) + " " + h1);
			UiUtils.animateHeight(playersGrid, 50, h1);
		}
	}

	/**
	 * Rebuilds every card view on each call: it removes the old grids, then inflates one GridView
	 * per copied card with its own adapter and click and long-click listeners bound to that card
	 * and index. Without cards it only logs.
	 */
	public void initCards() {
		Log.i(tag, "init cards " + (cards != null ? cards.size() : "null"));
		if (gameBean.ownCards != null && gameBean.ownCards.size() > 0) {
			// A copy: the client clears and refills the bean's list on the socket's thread (as on a
			// rejoin after a reconnect) while the views below are built from this one.
			cards = new ArrayList<>(gameBean.ownCards);
			if (cardsContainer == null) {
				cardsContainer = (LinearLayout) findViewById(R.id.cardsContainer);
			}
			cardsContainer.removeAllViews();
			AnimationHelper.fadeIn(cardsContainer, 0, 300);
			int count = cards.size();
			Log.w(tag, "init cards " + count);
			cardAdapters = new CardCellAdapter[count];
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Leaves a bottom margin of 1% of the screen height between cards.
			params.setMargins(0, 0, 0, (int) (screenHeight * 0.01f));
			LayoutInflater layoutInflater = getLayoutInflater();

			for (int i = 0; i < count; i++) {
				GridView gridView = (GridView) layoutInflater.inflate(R.layout.card_item, null);
				cardsContainer.addView(gridView, params);
				CardCellAdapter adapter = new CardCellAdapter(this, cards.get(i).getCard());
				cardAdapters[i] = adapter;
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(new CardClickListener(cards.get(i), i));
				gridView.setOnItemLongClickListener(new CardLongClickListener(cards.get(i), i));
			}
			// Deferred with post so the newly added grids can create their cell views before
			// highlightNumber looks them up, since cells without views are skipped.
			cardsContainer.post(new Runnable() {
				@Override
				public void run() {
					if (gameBean.featureEnabled(Const.FEATURE_CODE_HIGHLIGHT)) {
						findViewById(R.id.buttonHighLightNumbers).setEnabled(false);
						for (Integer n : gameBean.getVisibleBarrels()) {
							highlightNumber(n);
						}
					}
				}
			});
		} else {
			Log.i(tag, "no cards");
		}
	}

	/**
	 * The dialog is limited to the game's player count. Invites go out only for picked users who
	 * are not already players in the bean.
	 */
	public void showInviteFriends() {
		Log.w(tag, "showFriendsList");
		new InvitePickDialog(this, ApplicationWrapper.userProfiles, (int) gameBean.getGameOptions().users, null) {
			@Override
			public void onPicked(Set<Long> usersSelected) {
				Log.i(GameActivity.this.tag, "usersSelected " + usersSelected.size());
				for (Long uid : usersSelected) {
					PlayerInfo pi = gameBean.getPlayerInfo(uid);
					if (pi == null) {
						GameActivity.this.client.inviteUser(uid);
					}
				}
			}
		}.show();
	}

	/**
	 * While a game is on this screen, an invite to another game is only toasted.
	 */
	@Override
	protected void showGameInvite(GameRecord record) {
		toastText(getString(R.string.you_are_invited_to_game).replace("%s", record.srcName));
	}

	@Override
	public void showMessage(ConversationMessage message) {
		toastResource(R.string.you_have_new_message);
	}

	@Override
	protected void onProfileUpdated(UserProfile profile) {
		// kept, so the crystal checks of the paid features use the balance shown
		this.profile = profile;
		currencyView.setText(UiUtils.formatScaled(profile.currency2));
	}

	/**
	 * While seats are free the header shows joined/total, for example "…3/5". Once the bean holds
	 * as many players as the options allow, it shows the starting text.
	 */
	private void updatePlayersStatus() {
		int users = (int) gameBean.getGameOptions().users;
		if (gameBean.players.size() < users) {
			String txt = getString(R.string.players_screen_header) + gameBean.players.size() + "/" + users;
			gameStatusView.setText(txt);
		} else {
			gameStatusView.setText(R.string.game_starting);
		}
	}

	/**
	 * Opening another game is ignored while this screen is active.
	 */
	@Override
	protected void openGame(long id) {
	}

	/**
	 * In state 0 the back button starts or resumes a game. In any other state it asks for
	 * confirmation before leaving.
	 */
	@Override
	public void onBackPressed() {
		playSound(R.raw.sound_button);
		if (gameBean.state != 0) {
			showExitDialog();
		} else {
			resumeOrStartGame();
		}
	}

	/**
	 * Builds the views and adapters and wires the feature, invite and avatar buttons. Server
	 * handlers are not set here; onResume sets them. visibleBarrels is filled before its adapter
	 * is built, and the barrel size is fixed only after the first layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamescreen);
		gameStatusView = (TextProgressView) findViewById(R.id.gameStatusDescriptionView);
		if (gameBean.state == 1) {
			gameStatusView.setVisibility(View.VISIBLE);
		}
		currencyView = (TextView) findViewById(R.id.currency2TextView);
		playersGrid = (GridView) findViewById(R.id.playersGridView);
		// Reading the bean's barrels and options doubles as a probe. If it throws, default options
		// are installed from the user's settings with 5 players so the code below can use them.
		try {
			Log.i(tag, "visibleBarrels onCreateView " + gameBean.getVisibleBarrels().size() + " " + gameBean.getGameOptions().speed);
		} catch (Exception e) {
			UserSettings settings = UserSession.readSettings();
			gameBean.setGameOptions(new GameOptions(settings.speed, 5L, settings.prizes, settings.mode));
		}
		visibleBarrels.addAll(gameBean.getVisibleBarrels());
		barrelsAdapter = new BarrelAdapter(this, visibleBarrels);
		barrelsAdapter.calculateHalfSize((int) gameBean.getGameOptions().speed);
		playersAdapter = new GameAvatarAdapter(this, players);
		findViewById(R.id.buttonHighLightNumbers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playSound(R.raw.sound_check);
				// Only the server request is sent here. Highlighting is applied when the
				// UsingFeature event arrives.
				if (!gameBean.featureEnabled(Const.FEATURE_CODE_HIGHLIGHT)) {
					client.useFeature(Const.FEATURE_CODE_HIGHLIGHT);
				} else {
					toastResource(R.string.numbers_highlighting_already_enabled);
				}
			}
		});
		playersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Tapping your own avatar opens the features popup, and tapping anyone else's
				// opens their profile.
				long userId = players.get(position).id;
				if (userId == profile.id) {
					showFeaturesPopup();
				} else {
					playSound(R.raw.sound_check);
					openProfile(userId);
				}
			}
		});
		closeCellButton = (Button) findViewById(R.id.buttonCloseOneCell);
		closeCellButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playSound(R.raw.sound_check);
				// At least 2 of currency2 are required to arm the mode. Nothing is deducted here,
				// and the mode is only sent along with the next mark of a missed cell.
				if (profile.currency2 < 2) {
					toastResource(R.string.not_enough_gems);
					return;
				}
				closeMissedActive = true;
				Log.i(tag, "featureState_closeMissedActive set to true");
			}
		});
		feature1Button = (Button) findViewById(R.id.buttonFeature1);
		feature1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playSound(R.raw.sound_check);
				// Auto-close needs at least 3 of currency2. The button is activated at once, and a
				// later UsingFeature event of type 1 can switch it off.
				if (profile.currency2 < 3) {
					toastResource(R.string.not_enough_gems);
					return;
				}
				client.useFeature(Const.FEATURE_CODE_AUTO_CLOSE_5);
				feature1Button.setActivated(true);
			}
		});
		barrelsGrid = (GridView) findViewById(R.id.barrelsGridView);
		barrelsGrid.setNumColumns(CurrentGameBean.BARRELS_COUNT);
		barrelsGrid.setAdapter(barrelsAdapter);
		// Runs after the first layout, when the width is known. Each barrel is the width divided
		// by (BARRELS_COUNT + 0.2), and the strip is 1.2 barrels tall; for example, a 1020 px grid
		// with a count of 10 gives 100 px barrels and a 120 px strip. It then redraws the barrels
		// at that size.
		barrelsGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener-removal method was renamed at API 16, so the older name is used
				// below that level.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					barrelsGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					barrelsGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				int measuredWidth = barrelsGrid.getMeasuredWidth();
				barrelSize = (int) (measuredWidth / (CurrentGameBean.BARRELS_COUNT + 0.2f));
				barrelsAdapter.setBarrelSize(barrelSize);
				Log.i(tag, "barrelSize " + barrelSize);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) barrelsGrid.getLayoutParams();
				params.height = (int) (barrelSize * 1.2f);
				params.addRule(RelativeLayout.ALIGN_BOTTOM);
				barrelsGrid.setLayoutParams(params);
				barrelsGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				Log.i(tag, "barrelsGridview onGlobalLayout " + gameBean.getVisibleBarrels().size());
				refreshBarrels();
			}
		});
		playersGrid.setNumColumns(playersColumns);
		playersGrid.setAdapter(playersAdapter);
		cardsContainer = (LinearLayout) findViewById(R.id.cardsContainer);
		inviteButton = (Button) findViewById(R.id.buttonInvite);
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playSound(R.raw.sound_button);
				if (invitedUsers == null) {
					invitedUsers = new ArrayList<>();
				}
				for (UserRelation relation : UserSession.readRelations()) {
					invitedUsers.add(relation);
				}
				showInviteFriends();
			}
		});
		hintsView = (TextView) findViewById(R.id.hintsTextView);
	}

	/**
	 * Clears the adapters and lists and drops the references, then stops the timer. Server
	 * handlers were already removed in onPause.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(tag, "onDestroy");
		playersAdapter.clear();
		barrelsAdapter.clear();
		cardAdapters = null;
		if (cardsContainer != null) {
			cardsContainer.removeAllViews();
			cardsContainer = null;
		}
		playersAdapter.clear();
		featuresPopup = null;
		if (invitedUsers != null) {
			invitedUsers.clear();
			invitedUsers = null;
		}
		if (visibleBarrels != null) {
			visibleBarrels.clear();
			visibleBarrels = null;
		}
		if (players != null) {
			players.clear();
			players = null;
		}
		stopBarrelTimer();
	}

	/**
	 * Resolves each listed number to a raw resource named speech_<n>, loads it into the sound
	 * manager and records its id. Numbers not in the list play the generic barrel sound. The
	 * static map is built only while it is null, so later calls skip the loop.
	 */
	private void loadSpeechSounds() {
		if (speechSoundIds == null) {
			speechSoundIds = new HashMap<>();
			int entries[] = new int[]{1, 2, 3, 4, 7, 10, 11, 12, 18, 21, 22, 25, 27, 44, 50, 77, 80, 81, 85, 88, 89, 90};
			for (int n : entries) {
				int res = getResources().getIdentifier("speech_" + n, "raw", getPackageName());
				SoundManager.getInstance().loadSound(this, res);
				speechSoundIds.put(n, res);
			}
		}
	}

	/**
	 * Removes each of the handlers that onResume installs, so server events are no longer routed
	 * to this paused screen, and stops the barrel watcher.
	 */
	@Override
	public void onPause() {
		super.onPause();
		client.setEventConsumer("gameEnd", null);
		client.setEventConsumer("barrel", null);
		client.setEventConsumer("rowFull", null);
		client.setEventConsumer("barrelMissed", null);
		client.setEventConsumer("rowPart", null);
		client.setEventConsumer("cellStateUpd", null);
		client.setEventConsumer("GameStatus", null);
		client.setEventConsumer("UsingFeature", null);
		client.setMessageHandler("start_ok", null);
		client.setEventConsumer("userJoined", null);
		client.setEventConsumer("userExited", null);
		client.setMessageHandler("game_action", null);
		client.setMessageHandler("invite", null);
		client.setMessageHandler("pause", null);
		client.setMessageHandler("resume", null);
		stopBarrelTimer();
	}

	/**
	 * If results are waiting, they are shown and the method returns before any handler is
	 * registered. Otherwise the screen is resynced from the bean, set up for the current state,
	 * and every server handler is installed again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (gameBean.gameResults.size() > 0) {
			showResults();
			hintsView.setVisibility(View.GONE);
			return;
		} else {
			View resultsContainer = findViewById(R.id.resultsContainer);
			resultsContainer.setVisibility(View.GONE);
			if(gameBean.shouldLoadResultsAd
					&& !AdManager.getInstance().canBeShown()) {
				AdManager.getInstance().prepareInterstitial(AdManager.resultScreenAd);
				AdManager.getInstance().showAd();
			}
		}
		SoundManager.getInstance().attach(this);
		Log.i(tag, "resume");
		if (gameBean.players.size() > 0) {
			fillPlayersGridView();
			if (gameBean.state != 2) {
				updatePlayersStatus();
			}
		}
		if (gameBean.ownCards != null && gameBean.ownCards.size() > 0) {
			initCards();
		}
		if (gameBean.visibleBarrels != null && gameBean.visibleBarrels.size() > 0) {
			refreshBarrels();
		}
		currencyView.setText(UiUtils.formatScaled(profile.currency2));
		switch (gameBean.state) {
			case 1:
				inviteButton.setVisibility(View.VISIBLE);
				showRandomHint();
				break;
			case 2:
				GameOptions options = gameBean.getGameOptions();
				// The watcher runs only when the speed exceeds 1000 ms, with a limit of 2.5 ×
				// speed; for example, 3000 gives 7500 ms.
				if (options != null && options.speed > 1000) {
					startBarrelTimer((int) (options.speed * 2.5f));
				}
				inviteButton.setVisibility(View.GONE);
				hintsView.setVisibility(View.GONE);
				break;
			case 0:
				resumeOrStartGame();
				break;

		}
		Log.i(tag, "gameBean.features.size() " + gameBean.features.size());
		findViewById(R.id.buttonHighLightNumbers).setEnabled(!gameBean.featureEnabled(Const.FEATURE_CODE_HIGHLIGHT));
		feature1Button.setActivated(gameBean.featureEnabled(Const.FEATURE_CODE_AUTO_CLOSE_5));
		if (speechEnabled) {
			loadSpeechSounds();
		}
		client.setMessageHandler("start_ok", new CommandHandler() {
			@Override
			public void handle(JSONObject map) {
				toastResource(R.string.game_starting);
				gameStatusView.setVisibility(View.GONE);
				inviteButton.setVisibility(View.GONE);
				AnimationHelper.fadeOut(hintsView, 0, 100);
			}
		});
		// Full resync: the waiting UI is hidden, barrels, players and cards are rebuilt from the
		// bean, and the watcher restarts under the same speed rule as in onResume.
		client.setEventConsumer("GameStatus", new DataCallback() {
			@Override
			public void onData(Object map) {
				gameStatusView.setVisibility(View.GONE);
				inviteButton.setVisibility(View.GONE);
				hintsView.setVisibility(View.GONE);
				refreshBarrels();
				fillPlayersGridView();
				initCards();
				GameOptions options = gameBean.getGameOptions();
				if (options != null && options.speed > 1000) {
					startBarrelTimer((int) (options.speed * 2.5f));
				}
			}
		});
		// The header is updated from the bean's player list before the new player is added to the
		// local list.
		client.setEventConsumer("userJoined", new DataCallback<PlayerInfo>() {
			@Override
			public void onData(PlayerInfo playerInfo) {
				updatePlayersStatus();
				players.add(playerInfo);
				playersAdapter.notifyDataSetChanged();
			}
		});
		client.setMessageHandler("invite", new CommandHandler() {
			@Override
			public void handle(JSONObject map) {
				String status = (String) map.get("status");
				if ("fail".equals(status)) {
					String code = (String) map.get("code");
					if (code == null) {
						toastResource(R.string.user_invite_error);
						return;
					}
					switch (code) {
						case "no_user":
							toastResource(R.string.user_invite_error);
							break;
						case "already":
							toastResource(R.string.invited_already);
							break;
						case "already_in_game":
							toastResource(R.string.already_in_game);
							break;
						case "internal":
							toastResource(R.string.an_error_occurred_try_again);
							break;
						default:
							toastResource(R.string.user_invite_error);
							break;
					}
				} else {
					toastResource(R.string.invite_delivered);
				}
			}
		});
		// The local list is replaced wholesale from the bean, not patched.
		client.setEventConsumer("userExited", new DataCallback<PlayerInfo>() {
			@Override
			public void onData(PlayerInfo playerInfo) {
				players.clear();
				players.addAll(gameBean.players);
				playersAdapter.notifyDataSetChanged();
			}
		});
		// The payload is ignored, and the bean's full visible-barrel list is used instead.
		client.setEventConsumer("barrel", new DataCallback<Integer>() {
			@Override
			public void onData(Integer integer) {
				onBarrelsUpdated(gameBean.getVisibleBarrels());
			}
		});
		// Marks the bean's last drawn number as missed on the cards.
		client.setEventConsumer("barrelMissed", new DataCallback() {
			@Override
			public void onData(Object o) {
				Log.i(tag, "barrelMissed " + gameBean.lastNumber + " " + Arrays.toString(gameBean.visibleBarrels.toArray()));
				markMissedBarrel(gameBean.lastNumber);
			}
		});
		// A player's full-row total reaching 1 in short mode, or 3 in any other mode, triggers the
		// waiting-for-results dialog.
		client.setEventConsumer("rowFull", new DataCallback<UserCollectedRow>() {
			@Override
			public void onData(UserCollectedRow rowEvent) {
				int row = rowEvent.val;
				onRowFull(rowEvent.user, row);
				GameOptions options = gameBean.getGameOptions();
				boolean modeShort = "short".equals(options.mode);
				if (modeShort && row == 1
						|| !modeShort && row == 3) {
					showInfoDialog(R.string.waiting_game_results);
				}
			}
		});
		client.setEventConsumer("rowPart", new DataCallback<UserCollectedRow>() {
			@Override
			public void onData(UserCollectedRow map) {
				onRowPartial(map.user, map.val);
			}
		});
		client.setMessageHandler("game_action", new CommandHandler() {
			@Override
			public void handle(JSONObject map) {
				// The JSON numbers arrive as Long, so they are unboxed and narrowed before the
				// code is mapped to a drawable.
				int code = (int) (long) (Long) map.get("code");
				long userId = (Long) map.get("uid");
				onGameAction(userId, Smiley.getIconResource(code));
			}
		});
		// Any open dialog is dismissed before the game-over flow starts.
		client.setEventConsumer("gameEnd", new DataCallback<GameOver>() {
			@Override
			public void onData(GameOver gameEndEvent) {
				dismissDialog();
				showGameResults(gameBean.gameResults, gameBean.barrelsLeft);
			}
		});
		client.setMessageHandler("pause", new CommandHandler() {
			@Override
			public void handle(JSONObject map) {
				// The name of the player who paused, with tags stripped, replaces "%s1", and the
				// text shows for 2.4 s.
				String userPausingName = (String) ((JSONObject) map.get("by")).get("name");
				String msg = getString(R.string.game_pausing).replace("%s1", UiUtils.stripTags(userPausingName));
				showStatusTextTimed(msg, 2400);
			}
		});
		client.setMessageHandler("resume", new CommandHandler() {
			@Override
			public void handle(JSONObject map) {
				showStatusTimed(R.string.game_resuming, 1800);
			}
		});

		// Type 0 is highlighting: a true status enables it and lights every visible barrel, while
		// false shows the not-enough-gems dialog. Type 1 is auto-close. Other types are ignored.
		client.setEventConsumer("UsingFeature", new DataCallback<UsingFeature>() {
			@Override
			public void onData(UsingFeature featureState) {
				switch (featureState.type) {
					case 0:
						if(featureState.status) {
							Logger.logInfo("game", "highlight");
							setHighlightEnabled(featureState.status);
							for (int i = 0; i < visibleBarrels.size(); i++) {
								highlightNumber(visibleBarrels.get(i));
							}
						} else {
							new MessageDialog(GameActivity.this, R.string.not_enough_gems).show();
						}
						break;
					case 1:
						setAutoCloseEnabled(featureState.status);
						break;
				}
			}
		});
		// Repaints one cell addressed by card index and position: state 0 clears it, 1 shows a
		// chip and 2 shows the fail drawable. The alpha is set to 1 in every case, which also
		// undoes the half-alpha chip set by a tap.
		client.setEventConsumer("cellStateUpd", new DataCallback<CellStateUpdate>() {
			@Override
			public void onData(CellStateUpdate newState) {
				try {
					GridView cardLayout = (GridView) cardsContainer.getChildAt(newState.card);
					RelativeLayout cellLayout = (RelativeLayout) cardLayout.getChildAt(newState.posInArray);
					View mask = cellLayout.findViewById(R.id.maskImageView);
					mask.setAlpha(1f);
					switch (newState.newState) {
						case 0:
							mask.setBackgroundResource(R.color.transparent);
							break;
						case 1:
							mask.setBackgroundResource(R.drawable.chip);
							break;
						case 2:
							mask.setBackgroundResource(R.drawable.cell_fail);
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sounds are released on stop, and onResume attaches the manager again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.i(tag, "onStop");
		SoundManager.getInstance().release();
	}

	/**
	 * With no results it goes to the new-game screen. Otherwise it reads this user's score,
	 * animates the game area out and the results panel in, and wires the share, rate and
	 * play-again buttons. The adapter's own list receives the results before the bean is cleared,
	 * so the table stays filled afterwards.
	 */
	public void showResults() {
		if (gameBean.gameResults.size() == 0) {
			openScreen(NewGameScreenActivity.class);
			return;
		}
		inviteButton.setVisibility(View.GONE);
		hintsView.setVisibility(View.GONE);
		final RelativeLayout resultContainer = (RelativeLayout) findViewById(R.id.resultsContainer);
		final long points = gameBean.getResultsOfUser(userId).score;
		View gameContainer = findViewById(R.id.gameContainer);
		AnimationHelper.scaleIn(gameContainer, 0.4f, 0, 500);
		AnimationHelper.fadeIn(resultContainer, 200, 200);
		resultContainer.setVisibility(View.VISIBLE);

		// Every share button builds its text at click time, so each click can pick a different
		// label.
		resultContainer.findViewById(R.id.facebookShareBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PartnerAppInstaller.shareToFacebook(GameActivity.this, buildShareText(points));
			}
		});
		resultContainer.findViewById(R.id.OkShareBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PartnerAppInstaller.shareToOdnoklassniki(GameActivity.this, buildShareText(points));
			}
		});
		resultContainer.findViewById(R.id.WhatsAppShareBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PartnerAppInstaller.shareToWhatsApp(GameActivity.this, buildShareText(points));
			}
		});
		resultContainer.findViewById(R.id.vk_share_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playSound(R.raw.sound_button);
				PartnerAppInstaller.shareToVkontakte(GameActivity.this, buildShareText(points));
			}
		});
		resultContainer.findViewById(R.id.rateButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playSound(R.raw.sound_button);
				new RatingDialog(GameActivity.this).show();
			}
		});
		resultContainer.findViewById(R.id.results_screen_btn_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playSound(R.raw.sound_button);
				resumeOrStartGame();
			}
		});
		ArrayList<GameResultsBean> results = new ArrayList<>();
		ArrayAdapter<GameResultsBean> adapter = new ResultsGridAdapter(this, results);
		GridView resultsGridView = (GridView) resultContainer.findViewById(R.id.resultsGridView);
		resultsGridView.setAdapter(adapter);
		resultsGridView.setVisibility(View.VISIBLE);
		ArrayList<GameResultsBean> gameResults = gameBean.gameResults;
		Log.i(tag, "drawing results " + gameResults.size());
		adapter.clear();
		adapter.addAll(gameResults);
		gameBean.clear();
		gameBean.clearResults();
	}

	/**
	 * n is the cell position in a 9-wide grid, sent as row n / 9 and column n % 9; for example,
	 * cell 22 is row 2, column 4. A number of 0 is an empty cell, and mask state 1 is ignored.
	 */
	class CardClickListener implements AdapterView.OnItemClickListener {
		Card card;
		int index;

		public CardClickListener(Card card, int index) {
			this.card = card;
			this.index = index;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int n, long l) {
			Integer number = card.cells.get(n);
			Integer state = card.mask.get(n);
			if (number != 0 && state != 1) {
				playSound(R.raw.sound_barrel);
				View mask = view.findViewById(R.id.maskImageView);
				mask.setAlpha(0.5f);
				mask.setBackgroundResource(R.drawable.chip);
				// A missed cell (state 2) is closed only while the one-shot mode is armed.
				// Otherwise the fail look is restored at full alpha and nothing is sent.
				if (state == 2) {
					if (closeMissedActive) {
						Logger.logInfo("game", "close missed");
						client.sendMark(index, n / 9, n % 9, number, true);
						// State 3 is set locally so the cell is treated as marked before the
						// server confirms; the one-shot mode is used up by this tap.
						card.mask.set(n, 3);
						closeMissedActive = false;
					} else {
						mask.setBackgroundResource(R.drawable.cell_fail);
						mask.setAlpha(1f);
					}
				} else {
					// An ordinary mark is drawn at half alpha until cellStateUpd sets it to full.
					client.sendMark(index, n / 9, n % 9, number, false);
					card.mask.set(n, 3);
				}
			}
		}
	}


	/**
	 * A long press closes a missed cell directly, without the armed mode. Returning true consumes
	 * the press, so the normal click does not also run, including on cells that are not in state
	 * 2. A NullPointerException returns false instead.
	 */
	class CardLongClickListener implements AdapterView.OnItemLongClickListener {
		Card card;
		int index;

		public CardLongClickListener(Card card, int index) {
			this.card = card;
			this.index = index;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int n, long l) {
			try {
				Integer number = card.cells.get(n);
				Integer state = card.mask.get(n);
				Log.i(tag, "long tap " + number + " " + state);
				if (state != 2) {
					return true;
				}
				playSound(R.raw.sound_barrel);
				Log.i(tag, "long tap " + number + " " + state + " missed " + closeMissedActive);
				View mask = view.findViewById(R.id.maskImageView);
				mask.setAlpha(0.5f);
				mask.setBackgroundResource(R.drawable.chip);
				Logger.logInfo("game", "close missed long");
				client.sendMark(index, n / 9, n % 9, number, true);
				card.mask.set(n, 3);
			} catch (NullPointerException e) {
				Logger.logInfo("exception", e.getMessage());
				return false;
			}
			return true;
		}
	}
}
