/*
 * Runs the game's JSON-over-socket client as a process-wide singleton built on RequestBuilder,
 * sending commands keyed by "cmd" and routing replies through dispatchEvent to handlers that
 * update the shared CurrentGameBean and UserSession profile and notify listeners by event name.
 * Connecting with no server URL calls fetchServerList, which uses URL lists saved in shared
 * preferences or requests a fresh list, picks a random server and connects. onConnected
 * authenticates with the stored token, and auth_ok marks the session authorized, starts a 5 s ping
 * and flushes pendingCommands. onDisconnected and onFailure schedule reconnects or switch to
 * another server. During a game, barrels are either emitted as the server sends "number" or drawn
 * locally from allBarrels by a timer, and marks stay queued until the server confirms them.
 */
package net.garrobex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorlemex.loto.BuildConfig;
import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.screen.game.GameActivity;
import com.lorlemex.loto.util.beans.internal.ConversationMessage;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.GameOptions;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.loto.util.beans.internal.UserProfilePublic;

import app.http.ApiCaller;
import app.user.UserSession;
import app.user.ConversationCache;
import game.GameSummary;
import com.lorlemex.loto.util.beans.game.Card;
import config.AppConstants;
import common.ForegroundCheck;
import settings.DeviceSettings;
import com.lorlemex.loto.events.UserCollectedRow;
import com.lorlemex.loto.events.UsingFeature;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import model.Conversation;
import com.lorlemex.loto.util.beans.JsonBeanFactory;
import com.lorlemex.net.util.NetworkUtil;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.beans.user.PlayerInfo;
import requests.ServerListRequest;
import util.CollectionUtils;
import util.Logger;
import util.ReflectionJsonMapper;
import util.TimerHelper;
import util.VersionInfo;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

public class GameClient extends RequestBuilder {

	/**
	 * Created lazily by getInstance and replaced by resetInstance; peekInstance reads it without
	 * creating one.
	 */
	protected static GameClient instance;

	/**
	 * Invites given to createRoom, held until room_join_ok reports the new room and then sent one
	 * by one.
	 */
	private long[] pendingInvites;

	/**
	 * Own user id, taken from the auth_ok profile and used to move the local player to the front
	 * of player lists.
	 */
	private long userId;

	protected Timer pingTimer;

	protected JSONObject pingCommand;

	/**
	 * Updated on every dispatched message and on each connect attempt; PingTask disconnects once
	 * it is more than 180000 ms old.
	 */
	protected long lastActivity;

	/**
	 * Set when a push token is offered before authorization, so a later "shared" room_join_ok can
	 * send it.
	 */
	protected boolean pushTokenPending = false;

	private boolean analyticsReady = false;

	/**
	 * Client-side time the round started, derived from tsync, so marks carry a time relative to
	 * the server's round.
	 */
	private long	roundStartTime			= 0;

	private CurrentGameBean gameBean		= CurrentGameBean.getInstance();

	/**
	 * Static, so the server lists outlive resetInstance; switchWsServer removes failed entries
	 * from this list.
	 */
	static ArrayList<String> wsUrls;

	static ArrayList<String>		httpUrls;

	private String wsUrl		= null;

	private String httpUrl	= null;

	private TimerHelper reconnectTimer		= new TimerHelper();

	/**
	 * Target server chosen by manualReconnect; onDisconnected moves to it, and handleAuthOk clears
	 * it.
	 */
	private String pendingWsUrl				= null;

	/**
	 * True while a server-list request is in flight; reconnect returns false instead of connecting
	 * during that time.
	 */
	private boolean serversLoading			= false;

	/**
	 * Counts server-list requests; at 10 the failure path shows a dialog and switchHttpServer
	 * stops refetching.
	 */
	private int serverListAttempts			= 0;

	public Context context;

	/**
	 * Built once and reused, so repeated fetches post the same runnable to the main looper.
	 */
	private Runnable serverListTask;

	TimerHelper barrelTimer = new TimerHelper();

	/**
	 * Cleared by PingTask before an idle disconnect so onDisconnected reports a timeout instead of
	 * reconnecting; reconnect sets it again.
	 */
	private boolean reconnectAllowed = true;

	/**
	 * Server-controlled via auth_ok; when false, game invites join the room on the current server
	 * even if another URL is given.
	 */
	private boolean reconnectOnInvites = true;


	/**
	 * Ticks since the last locally drawn barrel; handleNumber shifts it by 2 to pull the local
	 * draw toward the server's pace.
	 */
	private int	barrelTickCount	= 0;

	/**
	 * Rejoin attempts after twice_login errors, reset to zero by handleAuthOk.
	 */
	private int twiceLoginTries = 0;


	public GameClient() {
		super();

		// The keep-alive command PingTask sends; its cmd is just "-".
		pingCommand = new JSONObject();

		pingCommand.put("cmd", "-");
	}


	/**
	 * Runs every 5000 ms once authorized; 180000 ms without activity counts as idle.
	 */
	protected class PingTask extends TimerTask {

		@Override
		public void run() {
			// disconnect due to inactivity
			if (lastActivity < System.currentTimeMillis() - 180000) {
				// Cleared before disconnect so onDisconnected sets DISCONNECTED_TIMEOUT and
				// schedules no reconnect.
				reconnectAllowed = false;
				disconnect();
			} else {
				send(pingCommand);
			}
		}


	}


	/**
	 * Commands replayed once after auth_ok and then cleared.
	 */
	private List<JSONObject> pendingCommands	= new ArrayList<JSONObject>();


	/**
	 * Nulling the field after cancel lets handleAuthOk and onDisconnected call this repeatedly.
	 */
	private void cancelPing() {
		if (pingTimer != null) {
			pingTimer.cancel();
		}

		pingTimer = null;
	}


	/**
	 * Drops the old singleton without disconnecting it; the static URL lists are kept.
	 */
	public static void resetInstance() {
		instance = new GameClient();
	}


	/**
	 * A positive delay schedules the join on a new Timer thread; zero or less sends room_join at
	 * once.
	 */
	protected void joinRoomDelayed(final long gameId, int delay) {

		if (delay > 0) {
			new Timer().schedule(new TimerTask() {

				public void run() {
					joinRoom(gameId);
				}


			}, 2000);
		} else {
			joinRoom(gameId);
		}
	}


	private void joinRoom(long gameId) {
		JSONObject joinRoom = new JSONObject();
		joinRoom.put("cmd", "room_join");
		joinRoom.put("id", gameId);

		send(joinRoom);
	}


	public static GameClient getInstance() {
		if (instance == null) {
			instance = new GameClient();
		}

		return instance;
	}


	/**
	 * Unlike getInstance, this can return null when no client has been created yet.
	 */
	public static GameClient peekInstance() {

		return instance;
	}


	protected void stopBarrelTimer() {
		if (barrelTimer != null) {
			barrelTimer.cancel();
		}
	}


	/**
	 * Returns null for a missing key; context must be set first, which fetchServerList does.
	 */
	public String loadPref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}


	public void savePref(String key, String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(key, value);
		// apply writes asynchronously, so a read right after still sees the new value through the
		// same SharedPreferences.
		edit.apply();
	}


	/**
	 * The result is whatever send reports for the command.
	 */
	public boolean sendAdSeen(int type) {
		Log.i(TAG, "sendAdSeenCommand " + type);
		JSONObject adSeen = new JSONObject();
		adSeen.put("type", type);
		adSeen.put("cmd", "bad_seen");

		return send(adSeen);
	}


	/**
	 * A null "code" makes the string switch throw. "twice_login" rejoins the saved room, at most
	 * five times until the next auth_ok; every other code leaves no current game.
	 */
	private void handleJoinError(JSONObject data) {
		String code = (String) data.get("code");
		boolean reconnect = false;
		switch (code) {
			case "twice_login":
				// Post-increment tests the old count: counts 0 to 4 allow a rejoin, so the sixth
				// consecutive twice_login gives up.
				reconnect = twiceLoginTries++ < 5;
				break;
			case "no_places":
				gameBean.clear();
				break;
			case "no_room":
				gameBean.clear();
				break;
		}

		if (!reconnect) {
			gameBean.setCurrentGameId(0l);
		} else {
			// The id is read before zeroing because joinRoom needs it, then the bean is cleared
			// for the coming room_join_ok.
			long gameId = gameBean.getCurrentGameId();
			gameBean.setCurrentGameId(0l);

			joinRoom(gameId);

			gameBean.clear();
		}
	}


	private void emitBarrel(int val) {
		gameBean.addBarrel(val);
		notifyListeners("barrel", val);
	}


	/**
	 * Only ids missing from the stored profile's achievement list are added to it and reported, so
	 * repeated server lists raise no duplicate event.
	 */
	private void handleAchievements(JSONObject data) {
		JSONArray proposedAchievements = (JSONArray) data.get("items");
		ArrayList<Integer> achievementIds = CollectionUtils.toIntegerList(proposedAchievements);

		UserProfilePublic userProfile = UserSession.readProfile();
		ArrayList<Integer> newAchievements = new ArrayList<Integer>();
		for (Integer achievement : achievementIds) {
			if (userProfile.achievements.contains(achievement) == false) {
				userProfile.achievements.add(achievement);
				newAchievements.add(achievement);
			}
		}

		if (newAchievements.size() > 0) {
			notifyListeners("Achievement", newAchievements);
		}
	}


	/**
	 * Numeric JSON values arrive as Long; currency is narrowed to int for GameSummary.
	 */
	private void handleBonusGame(JSONObject message) {
		JSONObject data = (JSONObject) message.get("data");
		String url = (String) message.get("url");

		notifyListeners("BonusGame", new GameSummary((Long) data.get("id"), (Long) data.get("prize"),
				ReflectionJsonMapper.toObject(GameOptions.class, data.get("options")), url,
				(int) ((Long) data.get("currency")).longValue()));
	}


	public void updateAvatar(String avatar) {
		JSONObject command = new JSONObject();
		command.put("cmd", "avatar_upd");
		command.put("data", avatar);

		send(command);
	}


	public void sendChatComplaint(long id, Integer lastId, String reason) {
		JSONObject command = new JSONObject();
		command.put("cmd", "chat_complaint");
		command.put("user", id);
		command.put("time", lastId);
		command.put("r", reason);

		send(command);
	}


	public void loadChat(String lang) {
		JSONObject loadChat = new JSONObject();
		loadChat.put("cmd", "chat_load");
		loadChat.put("lang", lang);
		send(loadChat);
	}


	public void sendChatMessage(String msg, String lang) {
		JSONObject chatMsg = new JSONObject();
		chatMsg.put("cmd", "chat_msg");
		chatMsg.put("content", msg);
		chatMsg.put("lang", lang);
		chatMsg.put("v", BuildConfig.VERSION_CODE);

		send(chatMsg);
	}


	public void requestUserProfile(long uid) {
		JSONObject userProfile = new JSONObject();
		userProfile.put("cmd", "user_profile");
		userProfile.put("id", uid);

		send(userProfile);
	}


	public void sendChatAttachment(String msg, String url, String lang) {
		JSONObject chatMsg = new JSONObject();
		chatMsg.put("cmd", "chat_msg");
		chatMsg.put("content", msg);
		chatMsg.put("attachment", url);
		chatMsg.put("lang", lang);
		chatMsg.put("v", BuildConfig.VERSION_CODE);

		send(chatMsg);
	}


	public void requestChatLangs() {
		JSONObject langs = new JSONObject();
		langs.put("cmd", "chat_langs");
		send(langs);
	}


	public void sendComplaint(long uid, int type) {
		JSONObject complaintCmd = new JSONObject();
		complaintCmd.put("cmd", "complaint");
		complaintCmd.put("destId", uid);
		complaintCmd.put("reason", type);
		send(complaintCmd);
	}


	/**
	 * When the socket is down this only reconnects, and onConnected authenticates later with the
	 * stored token; otherwise auth is sent only for a non-null token while not yet authorized.
	 */
	public void authenticate(String token) {
		Log.i(TAG, "auth called");

		if (isConnected() == false) {
			Log.i(TAG, "auth: not connected");
			reconnect();
			return;
		}

		Log.i(TAG, "auth: token is null");
		Log.i(TAG, "auth: token from UserSession=" + (UserSession.readToken() != null ? "<present>" : "null"));

		if (token != null) {
			if (authorized == false) {

				JSONObject auth = new JSONObject();
				auth.put("cmd", "auth");
				auth.put("strategy", "token");
				auth.put("v", VersionInfo.getVersionCode());
				Calendar c = Calendar.getInstance();
				// Local time with milliseconds and a numeric zone offset, such as a "+0300"
				// suffix.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				String formattedDate = df.format(c.getTime());

				auth.put("dt", formattedDate);

				JSONObject data = new JSONObject();
				data.put("token", token);
				data.put("deviceID", VersionInfo.getVersionName());
				data.put("lang", DeviceSettings.getLanguage());
				auth.put("data", data);

				 Log.w(TAG, "auth strategy=token");

				send(auth);
			}
		}
	}


	public void sendConfigUpdate(String cfgName, Object value) {
		send(buildMap("cmd", "cfg_upd", "key", cfgName, "value", value));
	}


	/**
	 * The cached copy is emptied and re-indexed only when it holds messages; the clear command is
	 * sent in every case.
	 */
	public void clearConversation(final long cid) {
		JSONObject clear = buildMap("cmd", "conv_clear", "cid", cid);
		Conversation conv = ConversationCache.findByCid(cid);
		if (conv != null && conv.messages != null && conv.messages.size() > 0) {
			conv.clearMessages();
			ConversationCache.indexConversation(conv);

		}
		send(clear);
	}


	public boolean requestDailyGift() {
		JSONObject cmd = new JSONObject();
		cmd.put("cmd", "bdayly_gift");

		return send(cmd);
	}


	/**
	 * Refreshes lastActivity first so an idle PingTask does not fire right after a reconnect.
	 */
	public boolean reconnect() {
		this.lastActivity = System.currentTimeMillis();

		if (serversLoading == true) {
			return false;
		}

		reconnectAllowed = true;
		return connect(wsUrl);
	}


	@Override
	protected boolean connect(String url) {
		Log.i(TAG, "connect " + url);

		this.lastActivity = System.currentTimeMillis();
		// With no URL the server list is fetched; its success callback calls connect again with a
		// chosen URL.
		if (url == null) {
			fetchServerList();
			return false;
		}

		// An open but unauthorized socket is authenticated here before super.connect runs.
		if (isConnected()) {
			if (authorized == false) {
				authenticate(UserSession.readToken());
			}
		}

		return super.connect(url);
	}


	public void sendGameAction(int code) {
		JSONObject cmd = new JSONObject();
		cmd.put("cmd", "game_action");
		cmd.put("code", code);
		send(cmd);
	}


	/**
	 * The game id is stored first in both branches, so after a server switch the "shared"
	 * room_join_ok path can rejoin it.
	 */
	public void connectToGame(String serverUrl, long gameId) {
		if (serverUrl == null) {
			gameBean.setCurrentGameId(gameId);

			joinRoomDelayed(gameId, 0);
		} else {
			Log.i(TAG, "connecting to game " + serverUrl + " " + wsUrl + " " + serverUrl.equals(wsUrl));
			gameBean.setCurrentGameId(gameId);

			// Only a different server URL, with reconnectOnInvites set, moves the client; the same
			// URL joins on the current socket.
			if (reconnectOnInvites) {
				if (serverUrl.equals(wsUrl)) {
					joinRoomDelayed(gameId, 0);
				} else {
					// manualReconnect connects, so connect is redundant
					manualReconnect(serverUrl);
				}

			} else {
				joinRoomDelayed(gameId, 0);
			}
		}
	}


	public void createRoom(int level, boolean achievementsBonus, long bet, String mode, boolean privateRoom, int usersCount,
			long[] invitedUsers, String fromChat) {

		JSONObject chooseRoom = new JSONObject();
		chooseRoom.put("cmd", "room_choose");
		chooseRoom.put("fromChat", fromChat);

		JSONObject options = new JSONObject();
		options.put("speed", level);
		// The server flag is the negation of achievementsBonus: true there means winner takes all.
		options.put("winner_take_all", !achievementsBonus);
		options.put("bet", bet);
		options.put("type", mode);
		options.put("private", privateRoom);
		options.put("users", usersCount);

		if (invitedUsers != null) {
			// Kept so handleRoomJoinOk can send the invites once the room exists.
			pendingInvites = invitedUsers;
			JSONArray invited = new JSONArray();
			for (int i = 0; i < invitedUsers.length; i++) {
				invited.add(invitedUsers[i]);
			}
			chooseRoom.put("invited", invited);
		}

		chooseRoom.put("options", options);
		send(chooseRoom);
	}


	public void exitGame() {
		JSONObject exitCmd = new JSONObject();
		gameBean.clear();
		exitCmd.put("cmd", "exit");
		send(exitCmd);
	}


	public void sendGift(long userToSendId, long count, int type) {
		JSONObject giftCmd = new JSONObject();
		giftCmd.put("cmd", "send_gift");
		giftCmd.put("id", userToSendId);
		giftCmd.put("count", count);
		giftCmd.put("type", type);
		send(giftCmd);
	}


	@Override
	protected void dispatchEvent(JSONObject message) {
		// Messages without cmd are dropped and do not count as activity.
		Object command = message.get("cmd");
		if (command == null) {
			return;
		}

		lastActivity = System.currentTimeMillis();

		// Cases that break fall through to super.dispatchEvent; cases that return skip it, and
		// unknown commands also reach super.
		switch ((String) command) {
			case "delete_account":
				if (message.containsKey("err")) {
					showToast(R.string.error_while_deleting_account);
				} else {
					notifyListeners("delete_account", null);
					disconnect();
				}
				break;
			case "auth_ok":
				handleAuthOk(message);
				break;
			case "auth_error":
				handleAuthError(message);
				break;
			case "error":
				break;
			case "facade_list":
				handleFacadeList(message);
				break;
			case "get_ptoken":
				handleGetPushToken(message);
				break;
			case "conv_write":
				handleConvWrite(message);
				break;
			case "rt_message":
				handleRtMessage(message);
				break;
			case "user_exited":
				handleUserExited(message);
				break;
			case "user_joined":
				handleUserJoined(message);
				break;
			case "profile":
				handleProfileUpdate(message);
				break;
			case "partner_app_installed": {
				String installedKey = "checkforinstall_uno";
				// Defaults to the uno flag; only a pkg equal to LINES_PACKAGE marks the lines flag
				// instead.
				if (message.containsKey("pkg") && AppConstants.LINES_PACKAGE.equals(message.get("pkg"))) {
					installedKey = "checkforinstall_lines";
				}
				UserSession.writeBoolean(installedKey, true);
				UserProfile profile = UserSession.readProfile();
				// The 10 units are added to the stored profile locally, not read from the message.
				profile.currency2 = profile.currency2 + 10L;
				UserSession.saveProfile(profile);
				break;
			}
			case "auth_needed":
				disconnect();
				return;
			case "number":
				handleNumber(message);
				return;
			case "achievements":
				handleAchievements(message);
				break;
			case "ad_load":
				gameBean.shouldLoadResultsAd = true;
				break;
			case "join_error":
				handleJoinError(message);
				break;
			case "row_full":
				handleRowFull(message);
				break;
			case "row_part":
				handleRowPart(message);
				break;
			case "bonus_game":
				handleBonusGame(message);
				break;
			case "room_close":
				handleRoomClose(message);
				break;
			case "room_open":
				handleRoomOpen(message);
				break;
			case "room_join_ok":
				handleRoomJoinOk(message);
				break;
			case "room_status":
				handleRoomStatus(message);
				break;
			case "game_status":
				handleGameStatus(message);
				break;
			case "using_feature":
				handleUsingFeature(message);
				return;
			case "mark_cell":
				handleMarkCell(message);
				return;
			case "tsync":
				// Example: dt 3000 arriving at 100000 gives 97000, so a mark sent at 101500
				// carries tm 4500.
				roundStartTime = System.currentTimeMillis() - (Long) message.get("dt");
				return;
		}

		super.dispatchEvent(message);
	}


	private void handleMarkCell(JSONObject message) {
		JSONObject pos = (JSONObject) message.get("pos");

		int card = (int) ((Long) pos.get("card")).longValue();
		int row = (int) ((Long) pos.get("row")).longValue();
		int index = (int) ((Long) pos.get("cell")).longValue();
		int val = (int) ((Long) message.get("val")).longValue();
		int state = (int) ((Long) message.get("state")).longValue();
		// same key as used by sendMark for marks awaiting confirmation
		long key = card * 10000 + row * 1000 + index * 100 + val;

		// Example: card 1, row 2, cell 3, value 45 gives key 10000 + 2000 + 300 + 45 = 12345, the
		// same key sendMark stored.
		if (gameBean.cellsAwaitingConfirmation.containsKey(key)) {
			gameBean.cellsAwaitingConfirmation.remove(key);
		}

		gameBean.onCellStateUpdated(card, row, index, val, state);
	}


	private void handleUsingFeature(JSONObject message) {
		// A true status stores the feature in the bean's map and false removes it, so the map
		// holds only active features.
		boolean status = (Boolean) message.get("status");
		int type = (int) ((Long) message.get("type")).longValue();
		if (status) {
			gameBean.features.put(type, status);
		} else {
			gameBean.features.remove(type);
		}

		notifyListeners("UsingFeature", new UsingFeature(type, status));
	}


	/**
	 * Results are rebuilt from "data". Leftover barrels come from the server when
	 * disableGameOnClient is set, otherwise from the local draw queue, before the bean is cleared.
	 */
	private void handleRoomClose(JSONObject message) {
		gameBean.setCurrentGameId(0l);
		// Both lists are rebuilt from this message, so results from an earlier round never mix in.
		gameBean.gameResults.clear();
		gameBean.barrelsLeft.clear();
		JSONArray results = (JSONArray) message.get("data");


		for (Object result : results) {
			JSONObject map = (JSONObject) result;

			long userId = (Long) map.get("id");
			long delta = (Long) map.get("delta1");
			// Each player's result uses delta1 with 0 in the other numeric slot.
			gameBean.gameResults.add(new GameResultsBean(userId, (String) map.get("name"), (String) map.get("avatar"), 0, delta));

		}

		if (ApplicationWrapper.disableGameOnClient == true) {
			JSONArray barrelsLeft = (JSONArray) message.get("barrelsLeft");
			for (int i = 0; i < barrelsLeft.size(); i++) {
				int value = (int) ((Long) barrelsLeft.get(i)).longValue();
				gameBean.barrelsLeft.add(value);
			}

		} else {
			for (int i = 0; i < gameBean.allBarrels.size(); i++) {
				gameBean.barrelsLeft.add(gameBean.allBarrels.get(i));
			}
		}

		gameBean.clear();
		// Stops any local draw so no barrel is emitted after the round is closed.
		stopBarrelTimer();

		ApplicationWrapper app = ApplicationWrapper.getInstance();

		// Only in the background is a notification posted, opening GameActivity;
		// FLAG_UPDATE_CURRENT reuses one PendingIntent with request code 0.
		if (ForegroundCheck.isInForeground(app) == false) {
			PendingIntent intent = PendingIntent.getActivity( app, 0,  new Intent( app, GameActivity.class ), PendingIntent.FLAG_UPDATE_CURRENT);
			app.sendNotificationFromResources(R.string.results_screen_header, R.string.game_end_notif_content, intent);
		}

		notifyListeners("gameEnd", null);

	}


	private void handleRowFull(JSONObject message) {
		UserCollectedRow event = new UserCollectedRow((Long) message.get("user"), (int) ((Long) message.get("val")).longValue());

		// With client-side drawing, the local barrel timer stops once a player reaches 1 full row
		// in "short" mode or 3 in any other mode.
		if (ApplicationWrapper.disableGameOnClient == false) {
			boolean isShort = "short".equals(gameBean.getGameOptions().mode);
			if ((isShort && event.val == 1) || (!isShort && event.val == 3)) {
				stopBarrelTimer();
			}
		}

		PlayerInfo pi = gameBean.getPlayerInfo(event.user);

		// Users not in the current player data are ignored and raise no event.
		if (pi == null) {
			return;
		}
		
		pi.setRowsFull(event.val);

		notifyListeners("rowFull", event);

	}


	private void handleRowPart(JSONObject message) {
		UserCollectedRow event = new UserCollectedRow((Long) message.get("user"), (int) ((Long) message.get("val")).longValue());
		PlayerInfo pi = gameBean.getPlayerInfo(event.user);
		if (pi == null) {
			return;
		}

		// The event is sent only when the partial-row count changes, so repeated values are
		// silent.
		boolean needSendEvent = pi.getRowsPartial() != event.val;

		if (!needSendEvent) {
			return;
		}

		pi.setRowsPartial(event.val);

		notifyListeners("rowPart", event);

	}


	public void reportPartnerAppInstalled(String pkg) {
		send(buildMap("cmd", "partner_app_installed", "pkg", pkg));
	}


	public void inviteUser(long user) {
		JSONObject inviteCmd = new JSONObject();
		inviteCmd.put("cmd", "invite");
		inviteCmd.put("user", user);
		send(inviteCmd);
	}


	public void handleRoomJoinOk(JSONObject message) {

		long gameState = (Long) message.get("state");

		// A "shared" join carries no room of its own: a saved game id is rejoined, and only when
		// none exists is a pending push token sent.
		boolean shouldReconnect = "shared".equals(message.get("type"));

		if (shouldReconnect) {
			long saveGameId = gameBean.getCurrentGameId();
			gameBean.clear();

			if (saveGameId > 0) {
				joinRoomDelayed(saveGameId, 0);
			} else {
				if (pushTokenPending) {
					sendPushToken(DeviceSettings.getPushToken());
				}
			}
			// The gameId crash-report tag is set for a real room and removed for a shared join.
			ACRA.getErrorReporter().removeCustomData("gameId");

			authorized = true;
		} else {
			long gameId = (Long) message.get("id");
			gameBean.state = (int) gameState;
			gameBean.shouldLoadResultsAd = false;

			gameBean.setCurrentGameId(gameId);
			ACRA.getErrorReporter().putCustomData("gameId", "" + gameId);

			if (pendingInvites != null) {
				for (int i = 0; i < pendingInvites.length; i++) {
					inviteUser(pendingInvites[i]);
				}
				// Invites are sent once; nulling prevents resending on the next room join.
				pendingInvites = null;
			}
		}
	}


	public void updateProfileName(String name) {
		JSONObject profile = new JSONObject();
		profile.put("cmd", "profile_upd");
		profile.put("name", name);
		send(profile);
	}

	public void searchUser(String q, long lastId) {
		JSONObject profile = new JSONObject();
		profile.put("cmd", "search_user");
		// lastId is included only when positive, so 0 sends just the query.
		if (lastId > 0) {
			profile.put("lastId", lastId);
		}
		profile.put("data", q);
		send(profile);
	}

	public void syncProfile() {
		send(buildMap("cmd", "profile_sync"));
	}

	public void handleAuthError(JSONObject message) {
		authorized = false;
		// A missing stored profile ends in a NullPointerException that is ignored, so auth errors
		// never throw from here.
		try {
			UserProfile profile = UserSession.readProfile();
			profile.token = null;
			UserSession.saveProfile(profile);
		} catch (NullPointerException e) {
		}
	}


	public void handleAuthOk(JSONObject message) {
		// Authorization is set and twice_login tries reset before anything else runs.
		authorized = true;
		twiceLoginTries = 0;
		pendingWsUrl = null;
		Log.i(TAG, message.toJSONString());
		JSONObject profileObj = (JSONObject) message.get("profile");
		UserProfile profile = new UserProfile(profileObj);
		userId = profile.id;
		UserSession.saveProfile(profile);
		// The current server is saved so a later fetchServerList with a game in progress returns
		// to it.
		savePref("net:currentWs", wsUrl);

		if (message.get("va") != null) {
			ApplicationWrapper.versionCode = (int) ((Long) message.get("va")).longValue();

		}

		if (message.get("maxPlayers") != null) {
			CurrentGameBean.getInstance().setMaxPlayersInGame((int) ((Long) message.get("maxPlayers")).longValue());
		}

		if (message.get("disableGameOnClient") != null) {
			ApplicationWrapper.disableGameOnClient = (Boolean)message.get("disableGameOnClient");
		}

		if (message.containsKey("shouldReconnectOnGameInvites")) {
			reconnectOnInvites = (Boolean) message.get("shouldReconnectOnGameInvites");
		}

		// Listeners hear READY only when it differs from the previous state.
		setConnectionState(ApiError.READY);

		// Crash-report user id is set on the first successful auth only.
		if (analyticsReady == false) {
			ACRA.getErrorReporter().putCustomData("uid", userId + "");
			analyticsReady = true;
		}

		JSONObject facadeList = new JSONObject();
		facadeList.put("cmd", "facade_list");
		send(facadeList);

		Logger.logInfo("net", "authenticated");

		notifyListeners("eventAuthorized", profile);

		// Cancelling first keeps one ping timer even if auth_ok arrives again.
		cancelPing();
		pingTimer = new Timer();
		pingTimer.schedule(new PingTask(), 5000, 5000);

		// Queued commands go out only now, after authorization, and the list is then emptied.
		for (JSONObject cmd : pendingCommands) {
			send(cmd);
		}
		pendingCommands.clear();

	}


	@Override
	protected void onConnected() {
		super.onConnected();
		Log.i(TAG, "onConnected " + getWsUrl());
		// connect() may have authenticated on the open socket before this ran: READY stays.
		if (authorized) {
			return;
		}
		setConnectionState(ApiError.CONNECTED);

		// With no stored token the state stays CONNECTED and nothing is sent.
		String token = UserSession.readToken();
		if (token != null) {
			authenticate(token);
		} else {
			Log.i(TAG, "no auth token");
		}
	}

	@Override
	protected void onDisconnected() {
		super.onDisconnected();
		cancelPing();

		// reconnectAllowed false (idle PingTask) ends with DISCONNECTED_TIMEOUT and no retry.
		if (reconnectAllowed == true) {
			setConnectionState(ApiError.DISCONNECTED);

			// Failure before auth means this server may be bad, so another is tried when internet
			// is up; without internet listeners are told instead.
			if (authorized == false) {
				if (NetworkUtil.hasInternet(context) == false) {
					notifyListeners("onDisconnected", null);
				} else {
					switchWsServer();
				}
			} else {
				// After auth the same server is retried in 1500 ms, unless manualReconnect named a
				// different one, which is adopted and connected at once.
				if (pendingWsUrl != null) {
					if (wsUrl.equals(pendingWsUrl)) {
						scheduleReconnect();
					} else {
						wsUrl = pendingWsUrl;
						reconnect();
					}
				} else {
					scheduleReconnect();
				}
			}
		} else {
			setConnectionState(ApiError.DISCONNECTED_TIMEOUT);
		}

		// Reset last because the branches above test the pre-disconnect value.
		authorized = false;
	}


	private void switchWsServer() {
		// The failed URL is dropped from the shared list, and a random one of the rest is saved
		// and connected; an empty list triggers a new fetch.
		wsUrls.remove(wsUrl);
		int size = wsUrls.size();
		if (size > 0) {
			wsUrl = wsUrls.get(new Random().nextInt(size));
			savePref("net:currentWs", wsUrl);

			disconnect();
			connect(wsUrl);
		} else{
			fetchServerList();
		}
	}


	/**
	 * Stored as a string set, so order and duplicates are lost; loadStringList returns entries in
	 * set order.
	 */
	private void saveStringList(String key, ArrayList<String> values) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		Set<String> set = new HashSet<String>();
		for (String value : values) {
			set.add(value);
		}
		editor.putStringSet(key, set);
		editor.apply();

	}


	private ArrayList<String> loadStringList(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> result = prefs.getStringSet(key, prefs.getStringSet(key, new HashSet<String>()));

		// Copied into a new list so callers such as switchWsServer can remove entries without
		// touching the set SharedPreferences returned.
		ArrayList<String> list = new ArrayList<String>();
		for (String value : result) {
			list.add(value);
		}

		return list;
	}


	private void scheduleReconnect() {
		// While a reconnect is already scheduled, further calls add nothing, so bursts of failures
		// cause one reconnect after 1500 ms.
		if (reconnectTimer.isScheduled() == false) {
			reconnectTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					reconnect();
				}
			}, 1500);
		}
	}

	public void handleGetPushToken(JSONObject message) {
		String token = DeviceSettings.getPushToken();
		sendPushToken(token);
	}

	public void sendPushToken(String token) {
		Log.i(TAG, "sending push token authorized=" + authorized);
		// Before authorization the token is only marked pending; a null token when authorized
		// leaves the flag unchanged.
		if (authorized == false) {
			pushTokenPending = true;
			return;
		}

		if (token != null) {
			JSONObject pushToken = buildMap("cmd", "ptoken", "token", token, "type", 1);

			send(pushToken);

			pushTokenPending = false;

			UserSession.writeBoolean("fcm_synced", true);

		}
	}


	@Override
	protected void onFailure(Exception e) {
		super.onFailure(e);

		Log.i(TAG, "onExceptionOnConnectionThread");
		// A timeout retries only when the socket is closed; another failure on an open socket
		// first stops the ping and closes it, then retries.
		if (e instanceof SocketTimeoutException) {
			Log.i(TAG, "isConnected " + isConnected());
			if (!isConnected()) {
				scheduleReconnect();
				showToast(R.string.waiting_for_connection);
			}
		} else {
			if (!isConnected()) {
				Log.w(TAG, "reconnecting after close: " + wsUrl);
				scheduleReconnect();
			} else {
				cancelPing();
				disconnect();
				scheduleReconnect();
				showToast(R.string.waiting_for_connection);
			}
		}
	}

	protected void fetchServerList() {
		Log.w(TAG, "obtaining servers list");
		// The application context is used so the preference helpers work even when no context was
		// set before.
		context = ApplicationWrapper.getInstance();

		if (wsUrls == null) {
			wsUrls = loadStringList("net:WsUrls");
		}
		if (httpUrls == null ) {
			httpUrls = loadStringList("net:HttpUrls");
		}

		if (wsUrl == null) {
			Log.i(TAG, "gameBean.getCurrentGameId() " + gameBean.getCurrentGameId() + " " + (wsUrls.size() > 0));
			// With no current game any saved server is picked at random; during a game the last
			// saved server is used to reach the room again.
			if (gameBean.getCurrentGameId() == 0 && wsUrls.size() > 0) {
				wsUrl = wsUrls.get(new Random().nextInt(wsUrls.size()));
			} else {
				wsUrl = loadPref("net:currentWs");
			}
		}

		if (httpUrl == null) {
			httpUrl = loadPref("net:currentHttp");
		}

		// Any missing list or URL forces a network fetch; otherwise the saved wsUrl is connected
		// directly.
		if (wsUrls.size() == 0 || httpUrls.size() == 0 || httpUrl == null || wsUrl == null) {
			serversLoading = true;
			serverListAttempts++;

			// The request is started from the main looper; serversLoading stays true until a
			// callback clears it.
			Handler handler = new Handler(Looper.getMainLooper()); 
			
			if (serverListTask == null) {
				serverListTask = new Runnable() {
					public void run() {
						new ServerListRequest(new ApiCaller.ResponseCallback<JSONArray>() {

							@Override
							public void onFailure(int err) {
								Log.i(TAG, "error while obtainServersList code=" + err);
								serversLoading = false;

								notifyResponse("facade_list", buildMap("error", err));

								// The dialog appears when there is no internet, or on exactly the
								// tenth attempt.
								if (NetworkUtil.hasInternet(context) == false || serverListAttempts == 10) {
									notifyListeners("infoDialog", R.string.check_inet_connection);
								}
							}


							@Override
							public void onSuccess(JSONArray data) {
								serversLoading = false;

								for (Object server : data) {
									JSONObject param = (JSONObject) server;

									String ws = (String) param.get("ws");
									String http = (String) param.get("http");

									if (http.endsWith("/")) {
										http = http.substring(0, http.length() - 1);
									}
									// New entries are appended to the existing lists; the saved
									// string sets drop duplicate URLs.
									httpUrls.add(http);
									wsUrls.add(ws);
								}
								if (context != null) {
									saveStringList("net:WsUrls", wsUrls);
									saveStringList("net:HttpUrls", httpUrls);
								}


								// ws and http servers are picked independently, so they need not
								// come from the same list entry.
								wsUrl = wsUrls.get(new Random().nextInt(wsUrls.size()));
								httpUrl = httpUrls.get(new Random().nextInt(httpUrls.size()));

								savePref("net:currentWs", wsUrl);
								savePref("net:currentHttp", httpUrl);

								notifyResponse("facade_list", buildMap("data", data));

								// Connecting here completes the loop begun by connect(null).
								connect(wsUrl);
							}
						});
					}
				};
			}
			
			handler.post(serverListTask);

		} else {
			serversLoading = false;

			if (wsUrl != null) {
				connect(wsUrl);
			}
		}
	}

	/**
	 * The server-sent lists replace the saved ones but do not change the current wsUrl or httpUrl.
	 */
	public void handleFacadeList(JSONObject message) {
		JSONObject param = (JSONObject) message.get("data");
		JSONArray http = (JSONArray) param.get("http");
		JSONArray ws = (JSONArray) param.get("ws");
		ArrayList<String> wsNew = CollectionUtils.toStringList(ws);
		ArrayList<String> httpNew = CollectionUtils.toStringList(http);

		setServerUrls(wsNew, httpNew);
	}

	/**
	 * A running draw is cancelled and the tick count reset, then the first queued barrel is
	 * emitted at once.
	 */
	public void startBarrelDraw(long firstBarrelTime, long oneStep) {
		if (barrelTimer == null) {
			barrelTimer = new TimerHelper();
		} else{
			barrelTimer.cancel();
		}


		barrelTickCount = 0;

		if (gameBean.allBarrels.size() > 0) {
			int val = gameBean.allBarrels.remove(0);
			emitBarrel(val);
		}

		// The timer ticks every oneStep/20 ms and draws on the 20th tick, so one barrel per
		// oneStep; with speed 4000 that is a tick every 200 ms and a barrel every 4000 ms.
		int oneNumberTimes = 20;
		barrelTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				barrelTickCount++;
				try {

					// Ticks still count while disconnected, so the draw resumes on the first tick
					// after reconnecting.
					if (isConnected() && barrelTickCount >= oneNumberTimes) {
						barrelTickCount = 0;

						// When the queue is empty, remove(0) throws and the catch below stops the
						// timer, ending the draw.
						int val = gameBean.allBarrels.remove(0);

						emitBarrel(val);
					}
				} catch (Exception e) {
					stopBarrelTimer();
				}
			}

		}, firstBarrelTime, oneStep / 20);
	}


	public void sendMark(int card, int row, int cell, int val, boolean miss) {
		JSONObject mark = new JSONObject();
		JSONObject pos = new JSONObject();
		pos.put("card", card);
		pos.put("row", row);
		pos.put("cell", cell);
		mark.put("val", val);
		// tm is measured from roundStartTime, so it follows the server's round clock set by tsync.
		mark.put("tm", System.currentTimeMillis() - roundStartTime);
		mark.put("pos", pos);
		if (miss) {
			mark.put("miss", Boolean.TRUE);
		}
		mark.put("cmd", "mark");
		send(mark);

		// kept until the server confirms the mark, resent on the next number
		long key = card * 10000 + row * 1000 + cell * 100 + val;
		// Example: with 5 entries the mark is added making 6; the next mark finds 6, clears all
		// and leaves 1.
		if (gameBean.cellsAwaitingConfirmation.size() > 5) {
			gameBean.cellsAwaitingConfirmation.clear();
		}
		gameBean.cellsAwaitingConfirmation.put(key, mark);
	}


	public void useFeature(int type) {
		JSONObject cmd = new JSONObject();
		cmd.put("cmd", "use_feature");
		cmd.put("type", type);
		send(cmd);
	}


	public boolean writeToConversation(long cid, String content) {
		return send(buildMap("cmd", "conv_write", "cid", cid, "content", content));
	}


	/**
	 * Trailing slashes are trimmed in the caller's own list, which then becomes the shared
	 * httpUrls.
	 */
	public void setServerUrls(ArrayList<String> wsNew, ArrayList<String> httpNew) {

		for (int i = 0; i < httpNew.size(); i++) {
			String httpStr = httpNew.get(i);
			if (httpStr.endsWith("/")) {
				httpNew.set(i, httpStr.substring(0, httpStr.length() - 1));
			}
		}

		saveStringList("net:WsUrls", wsNew);
		saveStringList("net:HttpUrls", httpNew);
		wsUrls = wsNew;
		httpUrls = httpNew;
	}


	public void switchHttpServer() {
		// The failed server is dropped; an empty list refetches while fewer than 10 fetches were
		// made, else shows a dialog.
		httpUrls.remove(httpUrl);

		if (httpUrls.size() == 0) {
			if (serverListAttempts < 10) {
				fetchServerList();
			} else{
				notifyListeners("infoDialog", R.string.cannot_get_servers_list);
			}

		} else{
			httpUrl = httpUrls.get(new Random().nextInt(httpUrls.size()));

			savePref("net:currentHttp", httpUrl);
		}
	}


	private void setConnectionState(ApiError st) {
		
		// Listeners hear only real changes; the state is stored either way.
		if (st.equals(connectionState) == false) {
			notifyListeners("connectionState", st);
		}
		
		connectionState = st;
	}


	public String getWsUrl() {
		return wsUrl;
	}


	public String getHttpUrl() {
		return httpUrl;
	}


	public boolean isAnalyticsReady() {
		return analyticsReady;
	}


	public void showToast(int resId) {
		 notifyListeners("toast", resId);
	}


	public void showToastText(String string) {
		 notifyListeners("toast", string);
	}


	public void manualReconnect(String wsUrl) {
		// Saved first so onDisconnected, triggered by the disconnect below, can adopt this URL.
		pendingWsUrl = wsUrl;
		savePref("net:currentWs", wsUrl);

		boolean connected = isConnected();
		Log.i(TAG, "manualReconnect " + wsUrl + " connected=" + connected + " isAuth=" + isAuthenticated());

		if (connected) {
			disconnect();
		} else {
			// No disconnect follows to move wsUrl on, so the new server is current now.
			this.wsUrl = wsUrl;
		}

		connect(pendingWsUrl);

	}


	private void handleUserExited(JSONObject message) {
		Long userId = (Long) message.get("id");

		PlayerInfo pi;
		// In state 2, the state where handleGameStatus restores cards and barrels, the player is
		// kept and only marked exited; otherwise the entry is removed.
		if (gameBean.state == 2) {
			pi = gameBean.getPlayerInfo(userId);
		} else {
			pi = gameBean.removePlayerData(userId);
		}

		if (pi != null) {
			pi.state = PlayerInfo.STATE_EXITED;

			notifyListeners("userExited", pi);
		}
	}


	public void handleUserJoined(JSONObject message) {

		JSONObject profile = (JSONObject) message.get("profile");
		// The id is read, so a profile without one fails here before any player data changes.
		long userId = (Long) profile.get("id");

		PlayerInfo pi = new PlayerInfo(profile);

		gameBean.setPlayerData(pi);

		notifyListeners("userJoined", pi);

	}


	public void handleGameStatus(JSONObject message) {
		JSONArray cards = (JSONArray) message.get("cards");
		JSONArray phrases = (JSONArray) message.get("stat");
		int state = (int) ((Long) message.get("state")).longValue();

		gameBean.state = state;

		GameOptions gameOptions  = ReflectionJsonMapper.toObject(GameOptions.class, (JSONObject) message.get("options"));
		gameBean.setGameOptions(gameOptions);

		JSONArray barrels = (JSONArray) message.get("allBarrels");

		// The local draw queue is replaced on every status message.
		gameBean.allBarrels.clear();

		// Kept in the server's order, so remove(0) takes the next barrel to draw.
		for (int i = 0; i < barrels.size(); i++) {
			Long barrel = (Long) barrels.get(i);
			gameBean.allBarrels.add((int) barrel.longValue());
		}

		if (state == 2) {
			JSONArray users = (JSONArray) message.get("users");
			ArrayList<PlayerInfo> playersList = JsonBeanFactory.playerInfosFromJSONArray(users);


			// The own player is moved to index 0, e.g. ids [7, 3, 9] with own id 3 become [3, 7,
			// 9].
			for (int i = 0; i < playersList.size(); i++) {
				PlayerInfo pi = playersList.get(i);
				if (userId == pi.id) {
					playersList.remove(i);
					playersList.add(0, pi);
					break;
				}
			}
			CurrentGameBean.getInstance().setPlayerData(playersList);

			JSONArray shownBarrels = (JSONArray) message.get("barrels");

			ArrayList<Integer> newBarrels = new ArrayList<Integer>();

			for (Object barrel : shownBarrels) {
				newBarrels.add((int) ((Long) barrel).longValue());
			}

			// The visible barrels are reversed so the newest comes first, as addBarrel keeps them.
			Collections.reverse(newBarrels);

			gameBean.setVisibleBarrels(newBarrels);
			gameBean.ownCards.clear();

			// Each card is paired with the stat entry at the same index, so "stat" needs at least
			// as many entries as "cards".
			for (int i = 0; i < cards.size(); i++) {
				JSONArray item = (JSONArray) cards.get(i);
				gameBean.ownCards.add(Card.fromJSON(item, (JSONArray) phrases.get(i)));
			}


		}

		notifyListeners("GameStatus", null);

	}


	public void handleRoomStatus(JSONObject message) {
		JSONObject data = (JSONObject) message.get("data");
		gameBean.state = (int) ((Long) data.get("state")).longValue();

		GameOptions gameOptions  = ReflectionJsonMapper.toObject(GameOptions.class, (JSONObject) data.get("options"));
		gameBean.setGameOptions(gameOptions);

		boolean isPrivate = false;
		// A missing "private" key means a public room.
		if (data.containsKey("private")) {
			isPrivate = (Boolean) data.get("private");
		}

		gameBean.getGameOptions().isPrivate = isPrivate;

		JSONArray users = (JSONArray) data.get("users");
		ArrayList<PlayerInfo> playersList = JsonBeanFactory.playerInfosFromJSONArray(users);

		for (int i = 0; i < playersList.size(); i++) {
			PlayerInfo pi = playersList.get(i);
			if (userId == pi.id) {
				playersList.remove(i);
				playersList.add(0, pi);
				break;
			}
		}
		CurrentGameBean.getInstance().setPlayerData(playersList);

		// Every player now in the bean is reported as joined, not only new ones.
		for (PlayerInfo pi : gameBean.players) {
			notifyListeners("userJoined", pi);
		}
	}


	public void handleRoomOpen(JSONObject message) {
		showToast(R.string.private_room_opened);
	}


	private void handleConvWrite(JSONObject message) {
		// Any error value shows a toast; otherwise the message is added to the conversation cache.
		if (message.get("error") != null) {
			showToast(R.string.an_error_occurred_try_again);
		} else {
			ConversationMessage msg = ReflectionJsonMapper.toObject(ConversationMessage.class, (JSONObject) message.get("data"));

			ConversationCache.addMessage(msg);
		}
	}


	public void handleNumber(JSONObject message) {

		int val = (int) ((Long) message.get("val")).longValue();
		// Server-side drawing shows each number as it arrives; the branch below keeps a local
		// timer in step with the server.
		if (ApplicationWrapper.disableGameOnClient == true) {
			emitBarrel(val);
		} else{
			// resend marks the server has not confirmed yet
			if (gameBean.cellsAwaitingConfirmation.size() > 0) {
				for (JSONObject cmd : gameBean.cellsAwaitingConfirmation.values()) {
					send(cmd);
				}

			}

			// With an empty local queue, the server's number is shown directly.
			if (gameBean.allBarrels.size() == 0) {
				emitBarrel(val);
				return;
			}


			// No running draw starts one with the room speed as the step; with a running draw, a
			// number still queued means the local draw is behind and is advanced 2 ticks, and one
			// already shown after the newest is delayed 2 ticks.
			if (barrelTimer == null || barrelTimer.isScheduled() == false) {
				startBarrelDraw(0, gameBean.getGameOptions().speed );
			} else {
				int index = gameBean.allBarrels.indexOf(val);
				if (index >= 0) {
					barrelTickCount = barrelTickCount + 2;
				} else if (gameBean.visibleBarrels.indexOf(val) > 0) {
					barrelTickCount = barrelTickCount - 2;
				}

			}
		}
	}


	public void handleProfileUpdate(JSONObject message) {
		// A profile message also marks the session authorized.
		authorized = true;
		UserProfile userProfile = UserSession.readProfile();

		JSONObject data = (JSONObject) message.get("data");
		Log.i(TAG, data.toJSONString());

		// Each key in data is written by reflection into the stored profile, so only fields the
		// server sends change.
		for (Object name : data.keySet()) {
			String key = (String) name;
			Object value = data.get(key);

			ReflectionJsonMapper.setField(userProfile, key, value);
		}

		UserSession.saveProfile(userProfile);
		notifyListeners("eventPrUpd", userProfile);
	}


	public void handleRtMessage(JSONObject message) {
		// A non-string text throws ClassCastException, which is caught and logged.
		try {
			String text = (String) message.get("text");
			showToastText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
