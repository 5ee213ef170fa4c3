/*
 * Binds each screen to the game connector while it is in the foreground, and turns server commands
 * into toasts, dialogs, sounds, screen switches and profile updates. onResume hands the connector
 * this activity as context, connects or shows a no-internet dialog, and registers command
 * listeners keyed by command names. It then shows any game invite passed in the launching intent.
 * onPause removes those listeners again. Connection status is shown in a top popup chosen by
 * protocolStateChanged, which also runs after every fragment swap in the content frame. Subclasses
 * hook in through onAuthorized, handleGameInvite and the other protected handlers.
 */
package com.lorlemex.loto.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.AnimRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lorlemex.loto.R;
import com.lorlemex.loto.events.billing.Gift;
import com.lorlemex.loto.events.game.IamInvited;
import com.lorlemex.loto.events.ui.DialogClose;
import com.lorlemex.loto.events.ui.FriendsRequest;
import com.lorlemex.loto.events.ui.ScreenSwitch;
import com.lorlemex.loto.net.websocket.ConnectionListener;
import com.lorlemex.loto.net.websocket.JsonCommandListener;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.net.websocket.ObjectCommandListener;
import com.lorlemex.loto.net.websocket.ProtocolState;
import com.lorlemex.loto.net.websocket.WebsocketConnector;
import app.dialogs.MessageDialog;
import com.lorlemex.loto.ui.dialog.InfoDialogsManager;
import app.dialogs.DisconnectedDialog;
import com.lorlemex.loto.ui.dialog.PrivateConvMessageDialog;
import app.dialogs.UpdateDialog;
import com.lorlemex.loto.ui.popup.TopInfoPopupWindow;
import com.lorlemex.loto.ui.screen.WebViewScreen;
import com.lorlemex.loto.ui.screen.setup.RegisterScreen;
import com.lorlemex.loto.util.ads.AdManager;
import com.lorlemex.loto.util.beans.ConversationMessage;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.net.util.NetworkUtil;
import com.lorlemex.ui.SoundManager;

import app.ui.ToastWrapper;

import java.io.Serializable;

import org.json.simple.JSONObject;

/**
 * Base class uses FragmentActivity.
 * Contains handle for most events & logic
 */
public class FragmentsProActivity extends FragmentActivity {
    /**
     * Built from getClass, so each subclass logs under its own simple name.
     */
    private String               LOG = getClass().getSimpleName();
    /**
     * Taken from LotoGameConnector.getDefault; onResume points its context and listeners at this
     * activity, and onPause clears the listeners.
     */
    public LotoGameConnector connector = LotoGameConnector.getDefault();

    /**
     * Stays null until a "userProfile" command arrives while this screen is resumed; it is set
     * before onAuthorized runs.
     */
    protected UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setupFragment overload uses this manager, so none of them may run before this
        // line.
        fragmentManager = getSupportFragmentManager();
    }

    /**
     * Starts the target activity with no extras or flags; this activity is not finished and stays
     * on the back stack.
     */
    public void switchScreen(Class activity) {
        Intent myIntent = new Intent(this, activity);
        startActivity(myIntent);
    }

    /**
     * The Protocol's events, taken while a screen registered on EventBus is in front; a switch to
     * that screen opens no second copy of it.
     */
    public void onEventMainThread(ScreenSwitch event) {
        // Compares exact runtime classes, so a subclass screen does not match its parent class.
        if (!event.getScreenClass().equals(getClass())) {
            switchScreen(event.getScreenClass());
        }
    }

    public void onEventMainThread(DialogClose event) {
        // Closes only the dialog tracked by InfoDialogsManager; currentDialog is left as it is.
        closePopup();
    }

    /**
     * currentFragment is the last fragment given to any setupFragment overload; it is null before
     * the first call and after onDestroy.
     */
    FragmentManager   fragmentManager;
    Fragment currentFragment;

    /**
     * Поменять содержимое основной части экрана
     */
    protected void setupFragment(Fragment fragment) {
        // commit() runs asynchronously, so currentFragment is set before the fragment is attached.
        // The closing protocolStateChanged call then refreshes the top popup from the connector's
        // current state.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.gamescreens_enter, R.anim.gamescreens_exit);

        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
        currentFragment = fragment;
        protocolStateChanged(connector.state);
    }

    /**
     * Same as the one-argument overload, but uses animation resources given by the caller instead
     * of the game-screen defaults.
     */
    protected void setupFragment(Fragment fragment, @AnimRes int enterAnimation, @AnimRes int exitAnimation) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);

        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
        currentFragment = fragment;
        protocolStateChanged(connector.state);
    }

    /**
     * Поменять содержимое основной части экрана, когда нужно передать параметры для нового фрагмента
     */
    protected void setupFragment(Fragment fragment, Bundle params) {
        // Arguments are attached before the transaction is built, so the fragment can read them
        // when it is created.
        fragment.setArguments(params);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.gamescreens_enter, R.anim.gamescreens_exit);

        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
        currentFragment = fragment;
        protocolStateChanged(connector.state);
    }

    /**
     * Отображает рекламу
     */
    public void showAd() {
        AdManager.getInstance().showAd();
    }

    /**
     * Holds the dialog opened by the infoDialog, onDisconnected and updateDialog handlers, so the
     * disconnect handler can tell whether a DisconnectedDialog already exists.
     */
    AlertDialog            currentDialog   = null;
    /**
     * The room_choose_error handler clears this bean's features.
     */
    protected CurrentGameBean gameBean = CurrentGameBean.getInstance();

    /**
     * Обработчики сообщений вида TOAST
     */
    protected ToastCommandHandler toastCommandHandler = new ToastCommandHandler();

    @Override
    protected void onResume() {
        super.onResume();

        // Проверка интернета
        connector.context = this;
        // With no internet, any InfoDialogsManager dialog is closed and a message dialog is shown.
        // This branch skips connect, but the reconnect block further down can still call it when
        // the connector reports no connection. The listeners below are registered in both cases.
        if (NetworkUtil.hasInternet(this) == false) {
            closePopup();
            new MessageDialog(this, R.string.check_inet_connection).show();
        }
        else {
            connector.connect();
        }

        // The same listener instance is installed on every resume; its callbacks only toggle the
        // top info popup.
        connector.setGUIConnectionListener(GUIConnectionListener);
        // Any auth_error sends the user to RegisterScreen; its payload is ignored.
        connector.setGUICommandListener("auth_error", new JsonCommandListener() {
            @Override
            public void onCommand(JSONObject data) {
                switchScreen(RegisterScreen.class);
            }
        });
        connector.setGUICommandListener("room_choose_error", new JsonCommandListener() {
            @Override
            public void onCommand(JSONObject data) {
                // A code of "no_coins" gives the not-enough-points toast, and any other code,
                // including a missing one, gives the generic error. Either way the game bean's
                // features are cleared.
                String code = (String) data.get("code");
                if ("no_coins".equals(code)) {
                    showToast(R.string.not_enough_points);
                }
                else {
                    showToast(R.string.error_while_creating_game);
                }
                gameBean.features.clear();
            }
        });
        connector.setGUICommandListener("error", new JsonCommandListener() {
            @Override
            public void onCommand(JSONObject data) {
                String code = (String) data.get("code");
                // A missing code is ignored, as an unknown one is.
                if (code == null) return;
                try {
                    // Codes that are not constants of ProtocolError make valueOf throw
                    // IllegalArgumentException, which is caught below and ignored.
                    WebsocketConnector.ProtocolError errorCode = WebsocketConnector.ProtocolError.valueOf(code);
                    Log.w(LOG, "WS Error: " + code);
                    switch (errorCode) {
                        // When the server reports that the user does not exist, the stored
                        // profile's id is reset to 0 and its token to null. The profile is saved
                        // back and the user goes to RegisterScreen. This local variable hides the
                        // userProfile field.
                        case ENUSR:
                            showToast(R.string.user_not_exists);
                            UserProfile userProfile = BeanStoreManager.getUserProfile();
                            userProfile.id = 0L;
                            userProfile.setToken(null);
                            BeanStoreManager.putUserProfile(userProfile);
                            switchScreen(RegisterScreen.class);
                            break;
                        // Every other ProtocolError constant is only logged.
                        default:
                            break;
                    }
                }
                catch (IllegalArgumentException e) {
                }
            }
        });

        // One shared handler: a String payload is shown as text, and any other payload is used as
        // a string resource id.
        connector.setObjectListener("toast", toastCommandHandler);
        connector.setObjectListener("push:incoming_msg", new ObjectCommandListener<ConversationMessage>() {
            @Override
            public void onCommand(ConversationMessage event) {
                // Plays the notification sound before handing the message to
                // onConversationMessage, which subclasses may override.
                soundNotification(R.raw.sound_notification);
                onConversationMessage(event);
            }
        });
        connector.setObjectListener("push:gift", new ObjectCommandListener<Gift>() {
            @Override
            public void onCommand(Gift event) {
                showGiftAcquiredFromPushNotification(event);
            }
        });
        connector.setObjectListener("push:friend", new ObjectCommandListener<FriendsRequest>() {
            @Override
            public void onCommand(FriendsRequest event) {
                showNewFriendRequestFromPushNotification(event);
            }
        });
        // Closes the InfoDialogsManager dialog first. A String payload becomes the dialog text;
        // any other payload is read as an Integer resource id.
        connector.setObjectListener("infoDialog", new ObjectCommandListener() {
            @Override
            public void onCommand(Object event) {
                closePopup();
                if (event instanceof String) {
                    currentDialog = new MessageDialog(FragmentsProActivity.this, (String) event);
                }
                else {
                    currentDialog = new MessageDialog(FragmentsProActivity.this, (Integer) event);
                }
                currentDialog.show();
            }
        });
        connector.setObjectListener("onDisconnected", new ObjectCommandListener() {
            @Override
            public void onCommand(Object event) {
                // There are four cases. With no dialog, or a dialog of another type, a new
                // DisconnectedDialog is created and shown. An existing hidden DisconnectedDialog
                // is shown again. One that is already showing is left alone, so repeated
                // disconnects do not stack dialogs.
                if (currentDialog == null) {
                    currentDialog = new DisconnectedDialog(FragmentsProActivity.this);
                    currentDialog.show();
                }
                else if (currentDialog instanceof DisconnectedDialog == false) {
                    currentDialog = new DisconnectedDialog(FragmentsProActivity.this);
                    currentDialog.show();
                }
                else if (currentDialog.isShowing() == false) {
                    currentDialog.show();
                }
            }
        });
        connector.setObjectListener("updateDialog", new ObjectCommandListener<Integer>() {
            @Override
            public void onCommand(Integer event) {
                // The Integer payload is not used; only the command's arrival matters.
                closePopup();
                currentDialog = new UpdateDialog(FragmentsProActivity.this);
                currentDialog.show();

            }
        });
        connector.setObjectListener("push:game_invite", new ObjectCommandListener<IamInvited>() {
            @Override
            public void onCommand(IamInvited event) {
                handleGameInvite(event);
            }
        });
        connector.setObjectListener("userProfile", new ObjectCommandListener<UserProfile>() {
            @Override
            public void onCommand(UserProfile event) {
                // The field is set before the hook runs, so an override can read either the
                // argument or the field.
                userProfile = event;
                onAuthorized(event);
            }
        });
        connector.setObjectListener("connectionState", new ObjectCommandListener<ProtocolState>() {
            @Override
            public void onCommand(ProtocolState event) {
                protocolStateChanged(event);
            }
        });

        // Обработка приглашений на игру
        Serializable serializable = getIntent().getSerializableExtra("game_invite");
        // An activity started from an invite notification shows the invite once and skips the
        // reconnect-popup logic below for that resume; the extra is dropped so later resumes run it.
        getIntent().removeExtra("game_invite");
        // When an invite was passed, handleGameInvite is called directly, and protocolStateChanged
        // is not called on this resume.
        if (serializable != null) {
            handleGameInvite((IamInvited) serializable);
        } else
        {
            // Если соединения нет, пытаемся переподключиться
            if (!connector.isConnected()) {
                // The "connecting" popup is shown before connect is called. When already
                // connected, a popup left over from earlier is hidden.
                showTopInfoPopupView(R.string.connecting_to_gameserver);
                connector.connect();
            } else {
                hideInfoPopup();
            }
            // The state mapping runs last and can replace the text just shown. For example,
            // DISCONNECTED switches the popup to the connection-lost text, and READY hides it.
            protocolStateChanged(connector.state);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every handler set in onResume is cleared here, so a paused screen no longer reacts.
        connector.setGUICommandListener("auth_error", null);
        connector.setGUICommandListener("room_choose_error", null);
        connector.setGUICommandListener("ad_load", null);
        connector.setGUICommandListener("error", null);
        connector.setObjectListener("toast", null);
        connector.setObjectListener("push:incoming_msg", null);
        connector.setObjectListener("push:gift", null);
        connector.setObjectListener("push:friend", null);
        connector.setObjectListener("infoDialog", null);
        connector.setObjectListener("onDisconnected", null);
        connector.setObjectListener("updateDialog", null);
        connector.setObjectListener("push:game_invite", null);
        connector.setObjectListener("userProfile", null);
        connector.setObjectListener("connectionState", null);
        connector.setGUIConnectionListener(null);

        // Closes any InfoDialogsManager dialog when the screen leaves the foreground.
        closePopup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the fragment reference, so getCurrentFragment returns null after destruction.
        currentFragment = null;
    }

    /**
     * Empty hook, called from the userProfile listener only while this screen is resumed.
     */
    protected void onAuthorized(UserProfile userProfile) {
    }

    /**
     * Default reaction to an incoming private message: a new dialog for each message.
     */
    public void onConversationMessage(ConversationMessage conversationMessage) {
        PrivateConvMessageDialog privateChatDialog = new PrivateConvMessageDialog(this, conversationMessage);
        privateChatDialog.show();
    }

    /**
     * Прийти приглашение на игру от другого игрока
     */
    protected void handleGameInvite(IamInvited event) {
        // Called both for push invites and for an invite passed in the starting intent; it plays
        // the sound and then opens the invite dialog.
        soundNotification(R.raw.sound_notification);
        InfoDialogsManager.gameInviteDialog(this, event);
    }

    /**
     * Show information about gift
     */
    protected void showGiftAcquiredFromPushNotification(Gift gift) {
        // Gifts use the got-it sound rather than the notification sound.
        soundNotification(R.raw.sound_got_it);
        InfoDialogsManager.giftAcquiredDialog(this, gift);
    }

    /**
     * Show information about new friend request
     */
    protected void showNewFriendRequestFromPushNotification(FriendsRequest request) {
        soundNotification(R.raw.sound_got_it);
        // String.replace swaps every literal "%s" for the requester's name, so "%s added you"
        // becomes "<name> added you"; no format specifiers are interpreted.
        showToast(this.getString(R.string.adds_to_friends).replace("%s", request.name));
    }

    /**
     * Returns null before the first setupFragment call and after onDestroy.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void showToast(String s) {
        // Uses the application context, so the toast is not bound to this activity's window.
        ToastWrapper.makeTextWithDuration(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    public void showToast(Integer i) {
        // The Integer is unboxed, so the argument must be non-null.
        ToastWrapper.makeTextResourceWithDuration(getApplicationContext(), i.intValue(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Показать Поп-Ап с текстом и крутящимся спиннером
     */
    public void showRotatingPopup(int resId) {
        InfoDialogsManager.createSimpleInfoDialogWithContentAndSpinner(this, resId);
    }

    /**
     * Created lazily by the first showTopInfoPopupView call, then reused by all four overloads and
     * by hideInfoPopup.
     */
    TopInfoPopupWindow networkInfoPopup;

    public void showTopInfoPopupView(int infoTextResId) {
        if (networkInfoPopup == null) {
            networkInfoPopup = new TopInfoPopupWindow(this);
        }
        // Anchored to the content root at the top; it stays visible until hideInfoPopup or until
        // another show replaces its text.
        networkInfoPopup.show(findViewById(android.R.id.content), infoTextResId, Gravity.TOP);
    }
    
    public void showTopInfoPopupView(String infoText) {
        if (networkInfoPopup == null) {
            networkInfoPopup = new TopInfoPopupWindow(this);
        }
        networkInfoPopup.show(findViewById(android.R.id.content), infoText, Gravity.TOP);
    }

    public void showTopInfoPopupView(int infoTextResId, int msDuration) {
        if (networkInfoPopup == null) {
            networkInfoPopup = new TopInfoPopupWindow(this);
        }
        // Hides itself after msDuration milliseconds; protocolStateChanged uses 2000 for the
        // authorization message.
        networkInfoPopup.showAutoHide(findViewById(android.R.id.content), infoTextResId, Gravity.TOP, msDuration);
    }

    public void showTopInfoPopupView(String infoText, int msDuration) {
        if (networkInfoPopup == null) {
            networkInfoPopup = new TopInfoPopupWindow(this);
        }
        networkInfoPopup.showAutoHide(findViewById(android.R.id.content), infoText, Gravity.TOP, msDuration);
    }

    /**
     * Переключиться на Web-Активити
     */
    public void switchWebviewScreen(String url) {
        // The address travels in the "url" extra of the new activity's intent.
        Intent myIntent = new Intent(this, WebViewScreen.class);
        Bundle b = new Bundle();
        b.putString("url", url);
        myIntent.putExtras(b);
        startActivity(myIntent);
    }

    /**
     * One listener per activity, installed in onResume and removed in onPause.
     */
    private final ConnectionStateListener GUIConnectionListener = new ConnectionStateListener();

    class ToastCommandHandler implements ObjectCommandListener {

        @Override
        public void onCommand(Object object) {
            // Same split as the other toast paths: String text, or else an Integer string
            // resource.
            if (object instanceof String) {
                showToast((String) object);
            }
            else {
                showToast((Integer) object);
            }
        }
    }

    class ConnectionStateListener implements ConnectionListener {
        @Override
        public void onConnected() {
            // Only the top popup is touched here: it is hidden on connect, and on disconnect it
            // shows the connecting message.
            hideInfoPopup();
        }

        @Override
        public void onDisconnected() {
            showTopInfoPopupView(R.string.connecting_to_gameserver);
        }
    }

    /**
     * Correctly handle protocol state change
     * Determines visibility of info popups
     * @param event new protocol state
     */
    public void protocolStateChanged(ProtocolState event) {
        // NO_INET, DISCONNECTED and NO_SERVERSLIST each show their own text, and READY hides the
        // popup. CONNECTED shows a two-second authorization notice only when the connector reports
        // no authorization yet. Any other state leaves the popup unchanged.
        switch (event) {
            case NO_INET:
                showTopInfoPopupView(R.string.waiting_for_connection);
                break;
            case READY:
                hideInfoPopup();
                break;
            case DISCONNECTED:
                showTopInfoPopupView(R.string.gameserver_connection_lost);
                break;
            case NO_SERVERSLIST:
                showTopInfoPopupView(R.string.getting_servers_list);
                break;
            case CONNECTED:
                // Проверяем, если авторизация пользователя еще не происходила
                if (!connector.wasSomedayAuth()) {
                    // Если авторизация не произошла, а соединение уже есть, показываем окно о том, что идет процедура авторизации
                    showTopInfoPopupView(R.string.processing_auth, 2000);
                }
                break;
            default:
                break;
        }

    }

    public void hideInfoPopup(){
        // Does nothing when the popup was never created or is already hidden.
        if (networkInfoPopup != null && networkInfoPopup.isShowing()) {
            networkInfoPopup.dismiss();
        }
    }

    public void closePopup() {
        // Only the InfoDialogsManager dialog is closed; currentDialog is not dismissed here.
        InfoDialogsManager.closeCurrentDialog();
    }

    @Override
    public void onBackPressed() {
        Log.i(LOG, "onBackPressed");
        super.onBackPressed();
    }

    public void exitApp() {
        // Does not finish any activity; it brings up the home screen in a new task, so the app
        // moves to the background.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        // A flags value of 0 asks for a plain hide with no extra conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Проиграть звуковое уведомление
     */
    public void soundNotification(int resId) {
        // Sound playback goes through the SoundManager instance; the argument is a raw resource
        // id.
        SoundManager.getInstance().play(resId);
    }

    /**
     * Return url to current game on market
     */
    public String getMarketUrl() {
        // Built from the running package name, so a build with a different package id gets its own
        // store page.
        return "http://play.google.com/store/apps/details?id=" + this.getPackageName();
    }
}
