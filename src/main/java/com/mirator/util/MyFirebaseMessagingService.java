/*
 * Receives Firebase Cloud Messaging token refreshes and incoming messages for the app. A refreshed
 * token clears a stored sync flag. Each message with a data payload is routed by its type key.
 * Game invites, gifts, friend requests and info messages become events for GameClient listeners,
 * and gifts also update the saved balances. Logouts and news updates edit default shared
 * preferences, and conversation messages go to the conversation cache. Foreground state is read
 * once per message and decides whether the listener-facing branches act at all.
 */
package com.mirator.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.user.ConversationCache;
import app.user.UserSession;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlemex.loto.util.beans.internal.ConversationMessage;
import com.lorlemex.loto.util.beans.internal.GameOptions;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import common.ForegroundCheck;

import game.GameRecord;

import java.util.Map;

import model.DataRecord;

import net.garrobex.GameClient;
import net.garrobex.RequestBuilder;

import com.lorlemex.loto.events.ui.FriendsRequest;

import api.FriendsApi;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken( String token ) {
        Log.d(TAG, "Refreshed token" );
        // Every refresh removes the fcm_synced preference key through clearSyncFlag.
        clearSyncFlag( token );
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom() );
        Log.d(TAG, "Type: " + remoteMessage.getMessageType() );
        Log.d(TAG, "Message.toString(): " + remoteMessage.toString() );

        // This is checked once, before dispatch. game_invite, gift, new_friend and message act
        // only in the foreground, while logout, conversation and news_upd act in both states.
        boolean isForeground = ForegroundCheck.isInForeground( this );

        Map<String, String> data = remoteMessage.getData();

        // A message with no data, with no type key, or with an unknown type skips dispatch and
        // reaches only the notification log at the end.
        if ( data.size() > 0 ) {
            Log.d(TAG, "Message data payload: " + data);

            if ( data.containsKey( "type" ) ) {
                String type = data.get( "type" );

                switch ( type ) {
                    case "game_invite":
                        try {
                            // "isShort" true gives "short"; otherwise "_gt" is used and may be null.
                            String gt = Boolean.parseBoolean( data.get( "isShort" ) ) ? "short" : data.get( "_gt" );
                            String s = data.get( "currencyType" );
                            // A missing currencyType counts as 0, and "2" gives 2. A non-numeric
                            // value throws, and the catch below drops the invite.
                            int currencyType = s == null ? 0 : Integer.parseInt( s );
                            // Long.parseLong and Integer.parseInt throw NumberFormatException when
                            // id, bet, speed, users or srcId is missing, so an incomplete invite
                            // is logged and dropped.
                            GameRecord r = new GameRecord(
                                    Long.parseLong( data.get( "id" ) ),
                                    Long.parseLong( data.get( "bet" ) ),
                                    new GameOptions(
                                            Integer.parseInt( data.get( "speed" ) ),
                                            Integer.parseInt( data.get( "users" ) ),
                                            Boolean.parseBoolean( data.get( "winner_take_all" ) ),
                                            gt ),
                                    Long.parseLong( data.get( "srcId" ) ),
                                    data.get( "srcName" ),
                                    data.get( "srcAvatar" ),
                                    data.get( "url" ),
                                    currencyType );
                            // A background invite is parsed and then discarded; nothing is stored
                            // for later.
                            if ( isForeground )
                                GameClient.getInstance().notifyListeners( "push:game_invite", r );
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                        break;
                    case "gift":
                        try {
                            // A missing uid, count or itemsType throws here, so a malformed gift
                            // changes no balance.
                            DataRecord r = new DataRecord (
                                    Long.parseLong( data.get( "uid" ) ),
                                    data.get( "srcName" ),
                                    data.get( "srcAvatar" ),
                                    Long.parseLong( data.get( "count" ) ),
                                    Integer.parseInt( data.get( "itemsType" ) ) );
                            if ( isForeground ) {
                                UserProfile profile = UserSession.readProfile();
                                // r.itemsType selects the currency (1 or 2) and r.count is the
                                // amount added. Any other itemsType changes neither, but the profile
                                // is still saved.
                                if ( r.itemsType == 1 )
                                    profile.currency1 += r.count;
                                else if ( r.itemsType == 2 )
                                    profile.currency2 += r.count;
                                UserSession.saveProfile( profile );

                                // Listeners are told only after the updated profile is saved. A
                                // gift with count 50 and itemsType 1 is therefore already in
                                // currency1 when they run.
                                GameClient.getInstance().notifyListeners( "push:gift", r );
                            }
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                        break;
                    case "logout":
                        // Runs whether or not the app is in the foreground, and apply writes the
                        // removals asynchronously.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.remove( "UserProfile:id" );
                        editor.remove( "UserProfile:token" );
                        editor.apply();
                        // The cached profile would keep handing out the token.
                        UserProfile loggedOut = UserSession.readProfile();
                        // The cached profile may be null, in which case only the preference keys
                        // are cleared.
                        if ( loggedOut != null ) {
                            loggedOut.id = 0L;
                            loggedOut.token = null;
                        }
                        break;
                    case "conversation":
                        try {
                            ConversationMessage m = new ConversationMessage();
                            // id, cid and uid must be numeric. A missing one throws before the
                            // message is built, while dt and name may be null.
                            m.id = Long.parseLong( data.get( "id" ) );
                            m.cid = Long.parseLong( data.get( "cid" ) );
                            m.uid = Long.parseLong( data.get( "uid" ) );
                            m.content = data.get( "content" );
                            m.dt = data.get( "dt" );
                            m.userName = data.get( "name" );
                            if ( m.content != null )
                                ConversationCache.addNpcMessage( m );
                            else Log.i( TAG, "cannot add message: content is null" );
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                        break;
                    case "new_friend":
                        String s = data.get( "name" );
                        if ( isForeground ) {
                            RequestBuilder client = GameClient.peekInstance();
                            // When no client exists yet, resetInstance is called and the client is
                            // peeked again before the friend event is sent.
                            if ( client == null )
                                GameClient.resetInstance();
                            client = GameClient.peekInstance();
                            client.notifyListeners( "push:friend", new FriendsRequest( s ) );
                            FriendsApi.reload();
                        }
                        break;
                    case "news_upd":
                        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.remove( "news_visited" );
                        editor.apply();
                        // Returns instead of breaking, so the notification body is not logged for
                        // this type.
                        return;
                    case "message":
                        if ( isForeground ) {
                            // A data-only message has no body: the dialog then only closes others.
                            String message = remoteMessage.getNotification() == null ? null : remoteMessage.getNotification().getBody();
                            GameClient.getInstance().notifyListeners( "infoDialog", message );
                            // Returning here skips the final notification log. In the background
                            // the case breaks instead, and the body is logged.
                            return;
                        }
                        break;
                }
            }
        }

        // Reached by every path that breaks rather than returns, including messages with no data.
        if ( remoteMessage.getNotification() != null )
            Log.d( TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody() );
    }

    private void clearSyncFlag(String token) {
        // the token itself is not used
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = defaultPrefs.edit();
        // Only the fcm_synced key is removed; other default preferences are kept.
        editor.remove( "fcm_synced" );
        editor.apply();
    }

    private static final String TAG = "MyFirebaseMsgService";
}
