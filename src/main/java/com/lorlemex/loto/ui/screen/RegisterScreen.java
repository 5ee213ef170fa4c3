/*
 * Runs sign-in through either a Google account picker or the VK SDK, then hands the chosen
 * identity to GoogleAuthStrategy or VkAuthStrategy. Both strategies report back through the shared
 * callback field. Both buttons stay disabled behind a progress view until ServerChooseUtil is
 * ready, either at creation or when ServersListAcquired arrives while the screen is registered on
 * the EventBus between onResume and onPause. One lazily created spinner popup carries progress,
 * error and welcome text through the whole flow, and popupLabelId remembers its last label so
 * onResume can show it again. On success the callback waits 2000 ms, then moves to the avatar
 * screen or the start screen.
 */
package com.lorlemex.loto.ui.screen;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.common.AccountPicker;
import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.events.SendAuthMaster;
import com.lorlemex.loto.net.util.ServerChooseUtil;
import com.lorlemex.loto.ui.ProActivity;
import com.lorlemex.loto.ui.controls.InfoPopupWithContentAndSpinner;
import com.lorlemex.loto.util.SysInfo;
import com.lorlemex.loto.util.auth.GoogleAuthStrategy;
import com.lorlemex.loto.util.auth.VkAuthStrategy;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.ui.UIObjectErrCallback;
import com.lorlemex.util.Analytics;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class RegisterScreen extends ProActivity {

    /**
     * Log tag taken from the runtime simple class name, so a subclass would log under its own
     * name.
     */
    private String TAG=getClass().getSimpleName();

    View googleButton;
    View vkButton;
    UIObjectErrCallback<String, UserProfile> callback;
    /**
     * Set by the first back press so that the second one exits. Nothing in this class resets it,
     * so after one press every later back press exits.
     */
    private boolean canExit=false;
    InfoPopupWithContentAndSpinner popupWindow;
    /**
     * String resource id of the label last shown by showRotatingPopup, with 0 meaning no popup to
     * restore. It is set back to 0 when a picker or login is cancelled or fails, so onResume does
     * not reopen the spinner.
     */
    int popupLabelId=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registerscreen);

        googleButton=findViewById(R.id.googlePlus_SigninBtn);
        vkButton=findViewById(R.id.Vk_SigninBtn);

        // Without Play Services the account picker cannot run, so the Google button is removed
        // from the layout, not just disabled.
        if (!SysInfo.isGooglePlayServicesAvailable(this)) {
            googleButton.setVisibility(View.GONE);
        }


        // Neither auth path can go on before the server list is known; onEventMainThread enables
        // both buttons again and hides the progress view when ServersListAcquired arrives.
        if (!ServerChooseUtil.isReady()) {
            googleButton.setEnabled(false);
            vkButton.setEnabled(false);
            findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
        }

        BeanStoreManager.setSoundDisabled(false);

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundNotification(R.raw.sound_button);

                try {
                    // The popup opens before the picker is launched. If no activity can handle the
                    // picker intent, the same popup switches to the Google error text and hides
                    // itself.
                    showRotatingPopup(R.string.processing_auth);
                    popupWindow.controlProgressBar(View.VISIBLE);
                    // The picker is limited to the "com.google" account type, and its result
                    // returns to onActivityResult under request code 123.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            false, null, null, null, null);
                    startActivityForResult(intent, 123);
                } catch (ActivityNotFoundException e) {
                    popupWindow.setContentText(R.string.problem_using_google_auth);
                    popupWindow.autoHide();
                }
            }
        });

        vkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundNotification(R.raw.sound_button);
                showRotatingPopup(R.string.processing_auth);
                popupWindow.controlProgressBar(View.VISIBLE);

                // The SDK is initialized on every tap, and wakeUpSession then reports the stored
                // session state. LoggedOut starts a login whose result comes back through
                // onActivityResult. LoggedIn reuses the current token at once. Pending only closes
                // the popup, while Unknown logs out and then closes it.
                VKSdk.initialize(RegisterScreen.this);
                VKSdk.wakeUpSession(RegisterScreen.this, new VKCallback<VKSdk.LoginState>() {
                    @Override
                    public void onResult(VKSdk.LoginState res) {
                        switch (res) {
                            case LoggedOut:
                                Log.i(TAG, "VKSdk.wakeUpSession loggedout");
                                VKSdk.login(RegisterScreen.this);
                                break;
                            case LoggedIn:
                                showRotatingPopup(R.string.processing_auth);
                                popupWindow.controlProgressBar(View.VISIBLE);
                                Log.i(TAG, "VKSdk.wakeUpSession logged in");
                                VKAccessToken token = VKAccessToken.currentToken();
                                // A woken session takes the same path as a fresh login: its access
                                // token and user id go straight to startVKStrategy.
                                startVKStrategy(token.accessToken, token.userId);
                                break;
                            case Pending:
                                Log.i(TAG, "VKSdk.wakeUpSession Pending");
                                closePopup();
                                break;
                            case Unknown:
                                VKSdk.logout();
                                closePopup();
                                Log.i(TAG, "VKSdk.wakeUpSession Unknown");
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        Log.i(TAG, "wakeup  error " + error.errorMessage);
                        popupWindow.setContentText(R.string.problem_using_vk_auth);
                        popupWindow.autoHide();
                    }
                });
            }
        });

        // One callback instance serves both strategies, so success and error look the same
        // whichever provider was used. Both handlers return false.
        callback =new UIObjectErrCallback<String,UserProfile>() {
            @Override
            public boolean onSuccess(final UserProfile userProfile) {
                Log.i(TAG, "userProfile " + userProfile.name);

                if (popupWindow != null) {
                    // Every "%s" in the welcome string is replaced by the profile name; for
                    // example "Hi %s" with name Ann shows "Hi Ann". The spinner is hidden and the
                    // popup hides itself.
                    popupWindow.setContentText(getString(R.string.welcome_string).replace("%s", userProfile.name));
                    popupWindow.controlProgressBar(View.INVISIBLE);
                    popupWindow.autoHide();
                }

                // An avatar URL that contains "photo" or "camera" leads to AvatarSettingScreen.
                // Any other avatar first sets a default language if none is stored, posts
                // SendAuthMaster with the profile token, and then leads to StartActivity. Both
                // switches run 2000 ms later on a Handler of the current thread.
                if ((userProfile.avatar.contains("photo") || userProfile.avatar.contains("camera"))) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchScreen(AvatarSettingScreen.class);
                        }

                    }, 2000);
                } else {
                    // Only an empty language slot is filled, so a language chosen earlier is kept.
                    // The device default's language code, such as "en", is stored otherwise.
                    if (BeanStoreManager.getLanguage()==null) {
                        BeanStoreManager.setLanguage(Locale.getDefault().getLanguage());
                    }

                    EventBus.getDefault().post(new SendAuthMaster(userProfile.getToken()));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchScreen(StartActivity.class);
                        }
                    }, 2000);
                }

                return false;
            }

            @Override
            public boolean onError(String msg) {

                popupWindow.controlProgressBar(View.INVISIBLE);

                // "err0" and "Invalid Credentials" both show the generic retry text and leave the
                // popup open with no autoHide. Any other message is shown after the error_ prefix,
                // and the popup hides itself.
                switch (msg) {
                    case "err0":
                        popupWindow.setContentText(R.string.an_error_occured_try_again);
                        break;
                    case "Invalid Credentials":
                        popupWindow.setContentText(R.string.an_error_occured_try_again);

                        break;
                    default:
                        popupWindow.setContentText(getString(R.string.error_) + " " + msg);
                        popupWindow.autoHide();
                        break;


                }

                return false;
            }
        };

    }



    @Override
    public void onBackPressed() {
        soundNotification(R.raw.sound_button);
        // A two-press exit: the first press only warns with a toast and arms canExit.
        if (canExit) {
            exitApp();
        } else {
            showToast(R.string.press_again_to_exit);
            canExit=true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG, "onResume");
        // Its onEventMainThread handlers take ServerChooseUtil's event while it is in front, and the
        // Protocol the signed-in user goes on with runs from here on.
        EventBus.getDefault().register(this);
        ApplicationWrapper.getInstance().getProtocol();

        // Android delivers onActivityResult before onResume, so a cancelled picker or VK login has
        // already cleared popupLabelId by this point. Otherwise the recorded label reopens the
        // spinner while auth is still running.
        if (popupLabelId>0) {
            showRotatingPopup(popupLabelId);
        }

        // The server list is requested again on every resume until ServerChooseUtil is ready, and
        // the progress view follows that state.
        if (!ServerChooseUtil.isReady()) {
            ServerChooseUtil.obtainServersList();
            findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.progress_view).setVisibility(View.GONE);
        }
    }


    @Override
    protected void onPause() {
        // Matches the register call in onResume, so no events reach this screen while it is
        // paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Log.i(LOG, "onActivityResult " + requestCode + " " + resultCode);

        switch (requestCode) {
            case 123:

                if (resultCode == RESULT_OK) {
                    // The account name comes from the picker extras. If an "errorMessage" extra is
                    // present it is shown as a toast and no auth is started.
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    Log.i(TAG, "account " + data.getExtras().toString());
                    String errorMsg=data.getStringExtra("errorMessage");
                    if (errorMsg!=null) {
                        showToast(errorMsg);
                    } else {
                        Log.i(TAG, "accountName " + accountName);
                        showRotatingPopup(R.string.processing_auth);
                        GoogleAuthStrategy strategy = new GoogleAuthStrategy(accountName,this,callback);
                        strategy.execute();
                    }

                } else if (resultCode == RESULT_CANCELED){
                    // A cancelled picker clears the label so that the following onResume does not
                    // reopen the spinner.
                    popupLabelId=0;
                }
                break;

            // VK SDK login request
            case 10485:
                // A successful VK result is passed to VKSdk.onActivityResult together with the
                // token callback. If the SDK does not consume it, the result goes on to super. Any
                // exception here shows the generic toast, clears the label and closes the popup.
                if (resultCode == RESULT_OK) {
                    try {
                        VKCallback<VKAccessToken> vkCallback=new VKCallback<VKAccessToken>() {
                            @Override
                            public void onResult(VKAccessToken res) {
                                Log.i(TAG, "vk auth ok " + res.userId);
                                // A fresh login token takes the same strategy path as a woken
                                // session.
                                startVKStrategy(res.accessToken, res.userId);
                                Analytics.sendGAEvent("auth", "vk_ok");
                            }

                            @Override
                            public void onError(VKError error) {
                                Analytics.sendGAEvent("auth", "vk_error", error.errorMessage);
                                popupLabelId=0;
                                popupWindow.setContentText(R.string.problem_using_vk_auth);
                                popupWindow.autoHide();
                            }
                        };

                        if (!VKSdk.onActivityResult(requestCode, resultCode, data, vkCallback))
                            super.onActivityResult(requestCode, resultCode, data);
                    } catch (Exception e) {
                        showToast(R.string.an_error_occured_try_again);
                        popupLabelId=0;
                        closePopup();
                    }
                } else if (resultCode == RESULT_CANCELED){
                    popupLabelId=0;
                }
                break;

        }
    }


    /**
     * Each call builds a new VkAuthStrategy wired to the shared callback, so its outcome arrives
     * in callback's onSuccess or onError.
     */
    private void startVKStrategy(String accessToken, String userId) {
        Log.i(TAG, "startVKStrategy");
        VkAuthStrategy strategy = new VkAuthStrategy(accessToken, userId,callback);
        strategy.execute();
    }

    /**
     * EventBus delivers this on the main thread, and only while the screen is registered between
     * onResume and onPause.
     */
    public void onEventMainThread(ServerChooseUtil.ServersListAcquired event) {
        googleButton.setEnabled(true);
        vkButton.setEnabled(true);
        findViewById(R.id.progress_view).setVisibility(View.GONE);
    }

    /**
     * Reuses the single popup, centres it over the activity content view and records the label so
     * onResume can show it again.
     */
    @Override
    public void showRotatingPopup(int resId) {
        preparePopup();
        popupWindow.setContentText(resId);
        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        popupLabelId=resId;
    }

    private void preparePopup() {
        if (popupWindow==null) {
            popupWindow=new InfoPopupWithContentAndSpinner(this);
        }
    }

    /**
     * The popup is dismissed but the instance is kept for reuse by preparePopup. The method
     * returns true in every case.
     */
    @Override
    public boolean closePopup() {
        if (popupWindow!=null) {
            popupWindow.dismiss();
        }
        return true;
    }

}
