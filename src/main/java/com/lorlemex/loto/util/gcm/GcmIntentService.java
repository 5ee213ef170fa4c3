/*
 * Handles each incoming cloud message: it reads the message's string extras, picks a branch by the
 * "type" extra and builds an intent for the screen a notification should open. When the app is in
 * the foreground, several branches also push an event through LotoGameConnector's default
 * instance; in the background they instead pack the parsed data into that intent as an extra.
 * After the switch, one PendingIntent is built and a notification is posted unless the message is
 * silent while in the foreground or push notifications are turned off in BeanStoreManager.
 */
package com.lorlemex.loto.util.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.events.billing.Gift;
import com.lorlemex.loto.events.game.IamInvited;
import com.lorlemex.loto.events.ui.FriendsRequest;
import com.lorlemex.loto.net.http.UserRelations;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.ui.screen.BillingScreen;
import com.lorlemex.loto.ui.screen.StartActivity;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.lorlemex.loto.ui.screen.social.FriendsListActivity;
import com.lorlemex.loto.ui.screen.social.MessagesActivity;
import com.lorlemex.loto.util.beans.ConversationMessage;
import com.lorlemex.loto.util.beans.GameOptions;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.loto.util.storage.ConversationsManager;
import common.ForegroundCheck;
import game.GameRecord;
import model.DataRecord;

public class GcmIntentService extends IntentService {
    public final String TAG = this.getClass().getSimpleName();

    /**
     * The name given to super names the IntentService worker thread, on which onHandleIntent runs
     * one intent at a time.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Every path that returns early calls completeWakefulIntent first, as the end does, so the
     * wake lock from the receiver is released on each.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String msg = intent.getStringExtra("message");

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType classifies the intent; only the plain data-message type is handled below.
        String messageType = gcm.getMessageType(intent);

        // Sampled once per message, so every branch below decides between in-app handling and
        // notification extras from the same reading.
        boolean isAppInForeground = ForegroundCheck.isInForeground(this);
        Log.i(TAG, "is app in foreground: " + isAppInForeground);

        // A message with no extras skips all handling and goes straight to releasing the wake
        // lock.
        if (!extras.isEmpty()) {
            Log.i(TAG, "messageType " + messageType);
            Log.i(TAG, "msg " + msg);
            Log.i(TAG, "extras " + extras);
            // Only plain data messages are handled; any other GCM message type skips straight to
            // the wake-lock release.
            switch (messageType) {
                case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:

                    // Transport keys are dropped before logging, so the logged bundle, and the one
                    // later handed to ForegroundCheck.isSilentMessage, no longer holds these three
                    // keys.
                    extras.remove("message_type");
                    extras.remove("android.support.content.wakelockid");
                    extras.remove("from");

                    Log.i(TAG, "Received: " + extras.toString());

                    // Title and body come from the notification payload keys and may be null; the
                    // conversation branch replaces them in the background.
                    String body = extras.getString("gcm.notification.body");
                    Bundle notification = extras.getBundle("notification");
                    String title = extras.getString("gcm.notification.title");
                    extras.getString("collapse_key");
                    extras.getString("gcm.notification.click_action");

                    String type = extras.getString("type");

                    Log.i(TAG, "type="+type);
                    // A missing type becomes "other", which matches no case below and so lands in
                    // default.
                    if (type == null){
                        type = "other";
                    }

                    // Every branch sets this intent's target class. It starts with the type extra,
                    // which default and a failed conversation parse remove again.
                    Intent intentToOpen = new Intent();
                    intentToOpen.putExtra("type", type);

                    switch (type){
                        // In the foreground a FriendsRequest carrying the sender's name is posted
                        // and the friends list refreshed; either way the notification opens
                        // FriendsListActivity.
                        case "new_friend":
                            String srcName = extras.getString("name");
                            if(isAppInForeground) {
                                LotoGameConnector.getDefault().handleObjectCommand("push:friend", new FriendsRequest(srcName));
                                UserRelations.refreshList();
                            }
                            intentToOpen.setClass(this, FriendsListActivity.class);
                            break;

                        case "game_invite":
                            // The target is set before parsing, so a parse failure still leaves a
                            // screen to open, only without invite data.
                            intentToOpen.setClass(this, NewGameScreenActivity.class);
                            // Every field arrives as a string: a missing or malformed id, bet,
                            // speed, users or srcId makes its parse call throw into the catch
                            // below, while an absent winner_take_all or isShort just reads as
                            // false.
                            try {
                                String currencyTypeStr = extras.getString("currencyType");
                                int currencyType;
                                // currencyType is optional: absent gives 0, "2" gives 2, and a
                                // non-number throws like the other fields.
                                if(currencyTypeStr==null){
                                    currencyType = 0;
                                }else{
                                    currencyType = Integer.parseInt(currencyTypeStr);
                                }
                                IamInvited invite = new IamInvited(
                                        Long.parseLong(extras.getString("id")),
                                        Long.parseLong(extras.getString("bet")),
                                        new GameOptions(
                                                Integer.parseInt(extras.getString("speed")),
                                                Integer.parseInt(extras.getString("users")),
                                                Boolean.parseBoolean(extras.getString("winner_take_all")),
                                                Boolean.parseBoolean(extras.getString("isShort"))
                                        ),
                                        Long.parseLong(extras.getString("srcId")),
                                        extras.getString("srcName"),
                                        extras.getString("srcAvatar"),
                                        extras.getString("url"),
                                        currencyType
                                );

                                // For the background GameRecord, the game-type string is "short"
                                // when isShort parsed true, otherwise the raw "_gt" extra, which
                                // may be null; speed is cast to int.
                                if(isAppInForeground){
                                    LotoGameConnector.getDefault().handleObjectCommand("push:game_invite", invite);
                                }else{
                                    // In the background the invite travels in the notification
                                    // intent as the GameRecord the opened screen reads.
                                    intentToOpen.putExtra("game_invite", new GameRecord(invite.room, invite.bet,
                                            new com.lorlemex.loto.util.beans.internal.GameOptions((int) invite.options.speed,
                                                    invite.options.users, invite.options.winner_take_all,
                                                    invite.options.isShort ? "short" : extras.getString("_gt")),
                                            invite.srcId, invite.srcName, invite.srcAvatar, invite.connUrl, invite.currencyType));
                                }
                            } catch (Exception e) {
                                // After a failure the branch still breaks normally, so a
                                // notification is posted for a screen without an invite extra.
                                e.printStackTrace();
                            }
                            break;
                        // id, cid and uid must parse as longs or the whole branch falls to the
                        // catch, skipping storage.
                        case "conversation":
                            try {
                                ConversationMessage convMessage = new ConversationMessage();
                                convMessage.id = Long.parseLong(extras.getString("id"));
                                convMessage.cid = Long.parseLong(extras.getString("cid"));
                                convMessage.uid = Long.parseLong(extras.getString("uid"));
                                convMessage.content = extras.getString("content");
                                convMessage.dt = extras.getString("dt");
                                convMessage.userName = extras.getString("name");
                                // In the background the notification shows the sender's name plus
                                // a colon over the message text; for example, name "u1" and
                                // content "hi" give title "u1:" and body "hi".
                                if(!isAppInForeground){
                                    title = convMessage.userName+":";
                                    body = convMessage.content;
                                    // The conversation with the sender is fetched here, before the
                                    // new message is stored below.
                                    intentToOpen.putExtra("conversation", ConversationsManager.getConversationWithUser(convMessage.uid));
                                }
                                // A message without content is not stored but still produces a
                                // notification, with a null body in the background.
                                if(convMessage.content != null)
                                    ConversationsManager.addMessage(convMessage);
                            } catch (Exception e) {
                                // On a parse failure the type extra is dropped, so
                                // MessagesActivity is opened without it.
                                intentToOpen.removeExtra("type");
                                e.printStackTrace();
                            }
                            // Set after the try, so the target is MessagesActivity whether or not
                            // parsing succeeded.
                            intentToOpen.setClass(this, MessagesActivity.class);
                            break;
                        case "message":
                            // In the foreground the body is shown as an in-app dialog and the
                            // method returns before any notification, releasing the wake lock.
                            if(isAppInForeground) {
                                LotoGameConnector.getDefault().handleObjectCommand("infoDialog", body);
                                GcmBroadcastReceiver.completeWakefulIntent(intent);
                                return;
                            }else{
                                // In the background the notification opens NewGameScreenActivity
                                // with only the type extra.
                                intentToOpen.setClass(this, NewGameScreenActivity.class);
                            }
                            break;
                        // uid, count and itemsType must parse, or the catch leaves only the target
                        // screen set.
                        case "gift":
                            intentToOpen.setClass(this, NewGameScreenActivity.class);
                            try {
                                Gift gift = new Gift(
                                        Long.parseLong(extras.getString("uid")),
                                        extras.getString("srcName"),
                                        extras.getString("srcAvatar"),
                                        Long.parseLong(extras.getString("count")),
                                        Integer.parseInt(extras.getString("itemsType"))
                                );
                                if(isAppInForeground) {
                                    //запрос на обновление профиля
                                    UserProfile profile = BeanStoreManager.getUserProfile();
                                    // In the foreground the cached profile is credited locally
                                    // before syncing: itemsType 1 adds to currency1, 2 to
                                    // currency2, and any other value changes neither. For example,
                                    // count 50 with itemsType 2 turns currency2 100 into 150.
                                    if(gift.itemsType == 1){
                                        profile.currency1 += gift.count;
                                    }else if (gift.itemsType == 2){
                                        profile.currency2 += gift.count;
                                    }
                                    // The credited profile is stored before the gift event is
                                    // posted and the profile sync is requested.
                                    BeanStoreManager.putUserProfile(profile);
                                    LotoGameConnector.getDefault().handleObjectCommand("push:gift", gift);
                                    LotoGameConnector.getDefault().profileSync();
                                }else{
                                    // In the background the gift travels on the notification
                                    // intent as a DataRecord extra instead.
                                    intentToOpen.putExtra("gift", new DataRecord(gift.srcId, gift.srcName, gift.srcAvatar, gift.count, gift.itemsType));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        // Carries no payload to parse; it only points the notification at
                        // BillingScreen.
                        case "dayly_gift":
                            intentToOpen.setClass(this, BillingScreen.class);
                            break;

                        // Unknown types, including the "other" fallback, open StartActivity with
                        // no type extra.
                        default:
                            intentToOpen.setClass(this, StartActivity.class);
                            intentToOpen.removeExtra("type");
                            break;
                    }

                    // With request code 0, an intent for the same activity class matches an
                    // earlier PendingIntent, since extras are not compared. FLAG_UPDATE_CURRENT
                    // therefore swaps the earlier one's extras for this message's.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentToOpen,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    Log.i(TAG, "notification: " + notification);
                    Log.i(TAG, "isSilentMessage: "+ForegroundCheck.isSilentMessage(extras));
                    // A silent message is suppressed only in the foreground. In the background it
                    // still notifies, and a non-silent one notifies even in the foreground, after
                    // any in-app handling above.
                    if(ForegroundCheck.isSilentMessage(extras) && isAppInForeground){
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }else{
                        // The user's push opt-out blocks only the notification, not the in-app
                        // handling already done above.
                        if (!BeanStoreManager.arePushNotificationsDisabled()) {
                            ApplicationWrapper.getInstance().sendNotification(title, body, contentIntent);
                        }
                    }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
