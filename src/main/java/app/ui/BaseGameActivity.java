/*
 * Base screen for the game's activities: onResume wires the shared GameClient singleton's message
 * handlers and event consumers to this screen (toasts, dialogs, sounds, profile hooks) and
 * reconnects, and onPause sets those same keys to null, so only the foreground screen reacts to
 * server traffic. Connection changes arrive through ConnectionListener and the "connectionState"
 * consumer and go to onProtocolState. That method shows or hides a status bar, created on first
 * use at the top of the content view, and calls the onReady hook on READY. Subclasses override
 * onReady, onProfileLoaded and onProfileUpdated. onCreate records the screen size and computes the
 * process-wide screen diagonal once.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.ConversationMessageDialog;
import app.dialogs.DialogHelper;
import app.dialogs.MessageDialog;
import app.dialogs.UpdateDialog;
import app.ui.popup.ProfileDialog;
import app.user.ConversationCache;
import app.user.UserSession;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.screen.WebViewScreen;
import com.lorlemex.loto.ui.screen.setup.RegisterScreen;
import com.lorlemex.loto.util.beans.internal.ConversationMessage;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import config.AppConstants;
import com.lorlemex.loto.util.ads.AdManager;
import game.GameRecord;
import org.json.simple.JSONObject;
import model.DataRecord;
import net.garrobex.ApiError;
import net.garrobex.DataCallback;
import net.garrobex.GameClient;
import net.garrobex.RequestBuilder;
import net.garrobex.CommandHandler;
import net.garrobex.StateCallback;
import com.lorlemex.net.util.NetworkUtil;
import com.lorlemex.ui.SoundManager;
import util.Logger;
import com.lorlemex.loto.events.ui.FriendsRequest;

import java.io.Serializable;

public class BaseGameActivity extends Activity {

    /**
     * Runtime class name of the concrete screen, used as the log tag and passed to Logger on every
     * resume.
     */
    protected String tag = getClass().getSimpleName();
    /**
     * Shared client; onResume points its context at this activity and registers this screen's
     * handlers on it.
     */
    public GameClient client = GameClient.getInstance();
    protected CurrentGameBean currentGame = CurrentGameBean.getInstance();
    /**
     * Holds the dialog opened by the "infoDialog" or "updateDialog" consumers, so dismissDialog
     * can close it and null it before another one is shown.
     */
    protected androidx.appcompat.app.AlertDialog currentDialog = null;
    /**
     * Set from the profile delivered by "eventAuthorized" and "eventPrUpd" before the matching
     * hooks run.
     */
    protected UserProfile userProfile;
    protected int screenWidth;
    protected int screenHeight;
    /**
     * In this class it is only ever cleared, in ConnectionListener.onConnected.
     */
    protected boolean connecting;
    /**
     * Filled only by the onCreate that first computes the diagonal; activities created later keep
     * the default 0.
     */
    protected float screenInches;

    protected ProfileDialog profilePopup;
    protected ToastListener toastListener = new ToastListener();
    private final ConnectionListener connectionListener = new ConnectionListener();
    TextView statusView;

    /**
     * Static, so the Play Services check runs at most once per process, whichever screen asks
     * first.
     */
    private static boolean playServicesChecked = false;

    /**
     * Builds the single-line status bar. Its text size is 1.1 times the middle dimension and its
     * vertical padding is a third of that; for example, a 20px dimension gives 22px text and 7px
     * padding. The bar is attached only when the content view is a RelativeLayout or a
     * FrameLayout. Otherwise statusView is still set but never added, so later show calls change a
     * view that is not on screen.
     */
    private void createStatusView() {
        statusView = new TextView(this);
        statusView.setSingleLine();
        float size = getResources().getDimension(R.dimen.global_text_size_middle) * 1.1f;
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        statusView.setBackgroundColor(getResources().getColor(R.color.topInfoBg));
        ViewGroup container = (ViewGroup) findViewById(android.R.id.content);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, (int) (size / 3), 0, (int) (size / 3));

        if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.addView(statusView, layoutParams);
        } else if(container instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 0;
            container.addView(statusView, layoutParams);
        }
    }

    /**
     * Does nothing when asked to open the current screen's own class; CLEAR_TOP finishes any
     * activities above an existing instance of the target.
     */
    public void openScreen(Class screen) {
        if (getClass().equals(screen)) {
            return;
        }
        Intent intent = new Intent(this, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * WebViewScreen receives the address under the "url" extra.
     */
    public void openWebPage(String url) {
        Intent intent = new Intent(this, WebViewScreen.class);
        Bundle b = new Bundle();
        b.putString("url", url);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Returns true only on the first call in the process and only when Play Services report
     * SUCCESS; every later call returns false without checking. For an error the user cannot
     * resolve, this activity is finished.
     */
    protected boolean checkPlayServices() {
        if(playServicesChecked) {
            return false;
        }
        playServicesChecked = true;
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode)) {
                availability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i(tag, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The returned value comes from DialogHelper.dismissCurrent, not from whether currentDialog
     * was open.
     */
    public boolean dismissDialog() {
        if(currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        return DialogHelper.dismissCurrent();
    }

    /**
     * Fades dstView in and sourceView out over 700 ms. Clearing the listener on dstView matters
     * because a ViewPropertyAnimator keeps its listener: if this view was the source of an earlier
     * crossFade, that listener would otherwise make it invisible when the fade-in ends.
     */
    protected void crossFade(final View sourceView, final View dstView) {
        sourceView.clearAnimation();
        dstView.clearAnimation();
        dstView.setAlpha(0f);
        dstView.setVisibility(View.VISIBLE);

        dstView.animate()
            .alpha(1f)
            .setDuration(700)
            .setListener(null);

        sourceView.animate()
            .alpha(0f)
            .setDuration(700)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // INVISIBLE rather than GONE, so the faded view keeps its place in the layout.
                    sourceView.setVisibility(View.INVISIBLE);
                }
            });
    }

    /**
     * Sends the user to the launcher without finishing this activity.
     */
    public void goHome() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public String getStoreUrl() {
        return "http://play.google.com/store/apps/details?id=" + getPackageName();
    }

    /**
     * Registered for "toast" events. A String payload is shown as text; any other payload is cast
     * to Integer and treated as a string resource id, so other types throw ClassCastException.
     */
    class ToastListener implements DataCallback {
        @Override
        public void onData(Object data) {
            if(data instanceof String) {
                toastText((String)data);
            } else {
                toastResource((Integer)data);
            }
        }
    }

    protected void showGameInvite(GameRecord game) {
        playSound(R.raw.sound_notification);
        DialogHelper.showInvite(this, game);
    }

    public void hideStatus() {
        if(statusView != null) {
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * With no focused view, a new unattached View is used so the hide call still has a view to
     * take a window token from.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showMessage(ConversationMessage msg) {
        (new ConversationMessageDialog(this, msg)).show();
    }


    /**
     * Installed with setStateListener in onResume and removed in onPause.
     */
    class ConnectionListener implements StateCallback {
        @Override
        public void onConnecting() {
            showStatus(R.string.connecting_to_gameserver);
        }

        @Override
        public void onConnected() {
            hideStatus();
            connecting = false;
        }
    }

    /**
     * Enum values with no case here, if there are any, leave the status bar unchanged.
     */
    public void onProtocolState(ApiError state) {
        Log.i(tag, "ProtocolState " + state);
        switch (state) {
            case NO_INET:
                showStatus(R.string.waiting_for_connection);
                break;
            case CONNECTED:
                // The bar is hidden when analytics are ready or no profile is saved. Otherwise
                // "processing auth" is shown for 2000 ms.
                if(client.isAnalyticsReady() || UserSession.readProfile() == null) {
                    hideStatus();
                } else {
                    showStatusTimed(R.string.processing_auth, 2000);
                }
                break;
            case NO_SERVERSLIST:
                showStatus(R.string.getting_servers_list);
                break;
            case DISCONNECTED:
                showStatus(R.string.gameserver_connection_lost);
                break;
            case READY:
                hideStatus();
                onReady();
                break;
        }
    }

    /**
     * Empty hook that subclasses override; it runs each time the READY state is handled.
     */
    public void onReady() {}

    protected boolean isResultAdReady() {
        return AdManager.getInstance().canBeShown();
    }

    protected void showGiftPush(DataRecord r) {
        playSound(R.raw.sound_got_it);
        DialogHelper.showGift(this, r);
    }

    protected void showFriendPush(FriendsRequest r) {
        playSound(R.raw.sound_got_it);
        // The name is put in with a literal replacement of "%s", not with String.format.
        toastText(getString(R.string.adds_to_friends).replace("%s", r.name));
    }

    protected void onProfileLoaded(UserProfile user) {
    }

    protected void onProfileUpdated(UserProfile user) {}

    /**
     * The popup is created once and reused, centred on the content view; onDestroy drops it so a
     * new one is built next time.
     */
    public void openProfile(long userId) {
        if(profilePopup == null) {
            profilePopup = new ProfileDialog(this);
            profilePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        profilePopup.showAtLocation(
            (View) findViewById(android.R.id.content),
            Gravity.CENTER, 0, 0);
        profilePopup.loadProfile(userId);
    }

    public void showInfoDialog(int title) {
        DialogHelper.showSpinner(this, title);
    }


    /**
     * Clears the same keys set in onResume so a paused screen stops reacting to server events.
     */
    protected void onPause() {
        client.setMessageHandler("auth_error", null);
        client.setMessageHandler("room_choose_error", null);
        client.setMessageHandler("ad_load", null);
        client.setMessageHandler("error", null);
        client.setEventConsumer("toast", null);
        client.setEventConsumer(ConversationCache.INCOMING_EVENT, null);
        client.setEventConsumer("push:gift", null);
        client.setEventConsumer("push:friend", null);
        client.setEventConsumer("infoDialog", null);
        client.setEventConsumer("onDisconnected", null);
        client.setEventConsumer("updateDialog", null);
        client.setEventConsumer("push:game_invite", null);
        client.setEventConsumer("eventAuthorized", null);
        client.setEventConsumer("eventPrUpd", null);
        client.setEventConsumer("connectionState", null);
        // The state listener is removed too, so a paused screen's ConnectionListener no longer
        // changes its status bar.
        client.setStateListener(null);
        dismissDialog();
        super.onPause();
    }

    protected void onDestroy() {
        dismissDialog();
        // Dropped so that no popup tied to this destroyed activity is reused.
        profilePopup = null;
        super.onDestroy();
    }

    protected void onStop() {
        dismissDialog();
        super.onStop();
    }

    protected void onResume() {
        super.onResume();
        Logger.logMessage(tag);
        client.context = this;
        // A background set once for the whole application is applied to every screen as it
        // resumes.
        if (ApplicationWrapper.backgroundDrawable != null) {
            findViewById(android.R.id.content).setBackground(ApplicationWrapper.backgroundDrawable);
        }
        boolean iOnline = NetworkUtil.hasInternet(this);
        // When offline, a message dialog replaces the reconnect here. Further down, reconnect is
        // still called when the client is not connected, unless the screen was opened from an
        // invite.
        if(!iOnline) {
            dismissDialog();
            (new MessageDialog(this, R.string.check_inet_connection)).show();
        } else {
            client.reconnect();
        }
        client.setStateListener(connectionListener);
        
        client.setMessageHandler("auth_error", new CommandHandler() {
            @Override
            public void handle(JSONObject data) {
                openScreen(RegisterScreen.class);
            }
        });

        client.setMessageHandler("room_choose_error", new CommandHandler() {
            @Override
            public void handle(JSONObject data) {
                // The "no_coins" code shows the points message; any other or missing code shows
                // the generic error. Both paths clear the pending game features.
                if("no_coins".equals(data.get("code"))) {
                    toastResource(R.string.not_enough_points);
                } else {
                    toastResource(R.string.error_while_creating_game);
                }
                currentGame.features.clear();
            }
        });

        client.setMessageHandler("error", new CommandHandler() {
            @Override
            public void handle(JSONObject data) {
                String code = (String) data.get("code");
                // A missing code is ignored; valueOf would throw NullPointerException for it.
                if(code == null) return;
                try {
                    // valueOf throws IllegalArgumentException for an unknown code, which is
                    // ignored. Only ENUSR takes action.
                    RequestBuilder.ErrorCode errorCode = RequestBuilder.ErrorCode.valueOf(code);
                    Log.w(tag, "WS Error: " + code);
                    switch (errorCode) {
                        case ENUSR:
                            toastResource(R.string.user_not_exists);
                            UserProfile profile = UserSession.readProfile();
                            // The saved id and token are cleared before RegisterScreen opens, so
                            // the stored profile no longer names the missing user.
                            profile.id = 0L;
                            profile.token = null;
                            UserSession.saveProfile(profile);
                            openScreen(RegisterScreen.class);
                            break;
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        });

        client.setEventConsumer("toast", toastListener);

        client.setEventConsumer(ConversationCache.INCOMING_EVENT, new DataCallback<ConversationMessage>() {
            @Override
            public void onData(ConversationMessage data) {
                playSound(R.raw.sound_notification);
                showMessage(data);
            }
        });

        client.setEventConsumer("push:gift", new DataCallback<DataRecord>() {
            @Override
            public void onData(DataRecord gift) {
                // The profile is synced before the gift dialog is shown.
                client.syncProfile();
                showGiftPush(gift);
            }
        });

        client.setMessageHandler("ad_load", new CommandHandler() {
            @Override
            public void handle(JSONObject data) {
                Log.i(tag, "loading resultScreenAd");
                AdManager.getInstance().prepareInterstitial(AdManager.resultScreenAd);
            }
        });

        client.setEventConsumer("push:friend", new DataCallback<FriendsRequest>() {
            @Override
            public void onData(FriendsRequest friend) {
                showFriendPush(friend);
            }
        });

        client.setEventConsumer("infoDialog", new DataCallback() {
            @Override
            public void onData(Object data) {
                // Any previous dialog is closed first, so a null payload only dismisses it. A
                // String payload gives a text dialog and any other payload is cast to an Integer
                // resource id.
                dismissDialog();
                if(data == null) return;
                if(data instanceof String) {
                    currentDialog = new MessageDialog(BaseGameActivity.this, (String)data);
                } else {
                    currentDialog = new MessageDialog(BaseGameActivity.this, (Integer)data);
                }
                currentDialog.show();
            }
        });

        // Registered with an empty body; the event is accepted and ignored.
        client.setEventConsumer("onDisconnected", new DataCallback() {
            @Override
            public void onData(Object data) {
            }
        });

        client.setEventConsumer("updateDialog", new DataCallback<Integer>() {
            @Override
            public void onData(Integer build) {
                // The build number is ignored; any open dialog is replaced by the update dialog.
                dismissDialog();
                currentDialog = new UpdateDialog(BaseGameActivity.this);
                currentDialog.show();
            }
        });

        client.setEventConsumer("push:game_invite", new DataCallback<GameRecord>() {
            @Override
            public void onData(GameRecord game) {
                showGameInvite(game);
            }
        });

        client.setEventConsumer("eventAuthorized", new DataCallback<UserProfile>() {
            @Override
            public void onData(UserProfile user) {
                // A new login calls both hooks, loaded first and then updated; "eventPrUpd" below
                // calls only onProfileUpdated.
                userProfile = user;
                onProfileLoaded(user);
                onProfileUpdated(user);
            }
        });

        client.setEventConsumer("eventPrUpd", new DataCallback<UserProfile>() {
            @Override
            public void onData(UserProfile user) {
                userProfile = user;
                onProfileUpdated(user);
            }
        });

        client.setEventConsumer("connectionState", new DataCallback<ApiError>() {
            @Override
            public void onData(ApiError state) {
                onProtocolState(state);
            }
        });

        // A screen opened from a game invite shows the invite once, and that time skips the
        // connection status and state refresh below.
        Serializable game = getIntent().getSerializableExtra("game_invite");
        if(game != null) {
            getIntent().removeExtra("game_invite");
            showGameInvite((GameRecord)game);
            return;
        }

        // When the client is already disconnected the status bar shows at once. The last line then
        // applies the client's current state straight away instead of waiting for the next change.
        if(!client.isConnected()) {
            showStatus(R.string.connecting_to_gameserver);
            client.reconnect();
        } else {
            hideStatus();
        }
        onProtocolState(client.connectionState);
    }

    /**
     * Creates the status bar on first use.
     */
    public void showStatus(int msg) {
        if(statusView == null) {
            createStatusView();
        }
        statusView.setText(getString(msg));
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the bar after timeout ms. An earlier pending hide is not cancelled, so it can hide a
     * later message: a 2000 ms call at t=0 followed by showStatus at t=1500 leaves the bar hidden
     * at t=2000.
     */
    public void showStatusTimed(int msg, int timeout) {
        if(statusView == null) {
            createStatusView();
        }
        statusView.setText(getString(msg));
        statusView.setVisibility(View.VISIBLE);
        statusView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideStatus();
            }
        }, timeout);
    }

    /**
     * Same as showStatusTimed, but with literal text instead of a string resource.
     */
    public void showStatusTextTimed(String text, int timeout) {
        if(statusView == null) {
            createStatusView();
        }
        statusView.setText(text);
        statusView.setVisibility(View.VISIBLE);
        statusView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideStatus();
            }
        }, timeout);
    }

    /**
     * The button sound plays after super, through the shared SoundManager, even when super has
     * finished the activity.
     */
    public void onBackPressed() {
        dismissDialog();
        super.onBackPressed();
        playSound(R.raw.sound_button);
    }

    protected void onCreate(Bundle b) {
        super.onCreate(b);

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        screenWidth = point.x;
        screenHeight = point.y;

        // A negative screenInches means the metrics have not been computed yet. They are computed once
        // per process and shared through AppConstants.
        if(AppConstants.screenInches < 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int w = metrics.widthPixels;
            int h = metrics.heightPixels;

            // screen diagonal in inches
            screenInches = (float) Math.sqrt(Math.pow((double) w / metrics.xdpi, 2) + Math.pow((double) h / metrics.ydpi, 2));
            if (screenInches > 0) {
                AppConstants.screenInches = screenInches;
                AppConstants.uiScale = (float) Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight) / (float) (screenInches * 2.52);
            } else {
                // Storing 0 rather than a negative value marks the metrics as computed, so no
                // later screen tries again.
                AppConstants.screenInches = 0;
            }
        }
    }

    public void playSound(int resource) {
        SoundManager.getInstance().play(resource);
    }

    /**
     * Uses the application context, so the toast holds no reference to this activity.
     */
    public void toastResource(Integer text) {
        ToastWrapper.makeTextResourceWithDuration(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void toastText(String text) {
        ToastWrapper.makeTextWithDuration(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
