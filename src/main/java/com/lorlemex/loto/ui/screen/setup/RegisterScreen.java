/*
 * Runs the sign-in and registration screen, which offers Google, VK, a local account built from a
 * typed name with a picked avatar or photo, or login by a typed ID. Each route starts an auth task
 * or an external sign-in activity, and the results funnel into the shared loginCallback or
 * onProfileLoaded, which show a welcome or error in statusPopup and then open the new game screen
 * after a short delay. pendingStatusRes records the status message on screen, so onResume can show
 * it again after an external sign-in activity returns. The social buttons stay disabled until the
 * client has an HTTP URL or a "facade_list" message without an error arrives. Three panels (main,
 * name/avatar, ID) are switched with crossFade.
 */
package com.lorlemex.loto.ui.screen.setup;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import app.adapter.AvatarChooserAdapter;
import app.avatar.AvatarPickerActivity;
import app.dialogs.PolicyDialog;
import com.vk.sdk.VKCallback;
import app.ui.popup.MessagePopup;
import app.user.UserSession;

import auth.GoogleSignInTask;
import auth.LocalSignInTask;
import auth.LocalV2SignInTask;
import auth.VkSignInTask;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.game.NewGameScreenActivity;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import org.json.simple.JSONObject;

import com.google.android.gms.tasks.Task;

import com.lorlemex.net.util.NetworkUtil;

import com.google.android.gms.common.api.ApiException;

import net.garrobex.CommandHandler;

import com.vk.sdk.api.VKError;

import com.lorlemex.ui.UIObjectErrCallback;

import util.Logger;

import settings.DeviceSettings;

import java.util.Locale;

/**
 * Registration screen; client, tag, playSound, toastResource, crossFade, openScreen, launchCamera
 * and pickImage are not declared here and come from the superclass.
 */
public class RegisterScreen extends AvatarPickerActivity {
    /**
     * Set by the first back press and never cleared, so every back press after the first calls
     * goHome.
     */
    private boolean exitPending = false;
    /**
     * Server URL of the built-in avatar tapped in the grid; null until one is tapped, and the Next
     * button then refuses to register without a photo.
     */
    String avatarUrl = null;
    /**
     * String resource of the status dialog currently meant to be visible; 0 means none, and
     * onResume re-shows any value above 0.
     */
    int pendingStatusRes = 0;
    /**
     * Counts ID logins actually sent while the client was connected; at 5 the ID button stops
     * sending.
     */
    int idLoginAttempts = 0;

    /**
     * One grid cell; selected is kept exclusive by the grid click handler, which clears every flag
     * before setting one.
     */
    public class AvatarOption {
        public int avatarRes;
        public boolean selected = false;
        public AvatarOption(int res) {
            avatarRes = res;
        }
    }

    /**
     * Sixteen entries whose order must match the server files: index position maps to
     * avatar_(position + 1).png, e.g. index 0 to avatar_1.png.
     */
    AvatarOption[] avatars = {new AvatarOption(R.drawable.avatar_1), new AvatarOption(R.drawable.avatar_2),
            new AvatarOption(R.drawable.avatar_3), new AvatarOption(R.drawable.avatar_4),
            new AvatarOption(R.drawable.avatar_5), new AvatarOption(R.drawable.avatar_6),
            new AvatarOption(R.drawable.avatar_7), new AvatarOption(R.drawable.avatar_8),
            new AvatarOption(R.drawable.avatar_9), new AvatarOption(R.drawable.avatar_10),
            new AvatarOption(R.drawable.avatar_11), new AvatarOption(R.drawable.avatar_12),
            new AvatarOption(R.drawable.avatar_13), new AvatarOption(R.drawable.avatar_14),
            new AvatarOption(R.drawable.avatar_15), new AvatarOption(R.drawable.avatar_16)
    };

    /**
     * The popup is created lazily and reused. Code that may run before any dialog has been shown
     * checks statusPopup for null, or calls this.
     */
    private void ensurePopup() {
        if(statusPopup == null)
            statusPopup = new MessagePopup(this);
    }

    /**
     * Shows no progress itself; the VK button handler has already called showInfoDialog before any
     * path reaches this.
     */
    private void registerWithVkToken(String token, String id) {
        Log.i(tag, "startVKStrategy");
        VkSignInTask task = new VkSignInTask(token, this, id, loginCallback);
        task.execute();
    }

    /**
     * avatar is the full URL built in the grid click handler, not a resource id.
     */
    private void registerWithAvatar(String name, String avatar) {
        Log.i(tag, "tryToRegisterWithChoosenAvatar " + name + " " + avatar);
        showInfoDialog(R.string.processing_auth);
        LocalSignInTask task = new LocalSignInTask(name, avatar, this, loginCallback);
        task.execute();
    }


    /**
     * Sends the local file chosen through uploadAvatar; the task gets the client's HTTP URL as its
     * base, which stays null until the server address is known.
     */
    private void registerWithPhoto(String name) {

        Log.i(tag, "tryToRegisterWithPhotoUploading " + name + " " + photoPath);
        showInfoDialog(R.string.processing_auth);

        LocalV2SignInTask task = new LocalV2SignInTask(name, photoPath, this, loginCallback);
        task.setBaseUrl(client.getHttpUrl());
        task.execute();
    }


    @Override
    public void uploadAvatar(String filename) {
        // Only remembers the path; nothing is sent until the Next button calls registerWithPhoto.
        photoPath = filename;
    }

    @Override
    public boolean dismissDialog() {
        // Safe before any dialog exists because of the null check; always reports true.
        if(statusPopup != null)
            statusPopup.dismiss();
        return true;
    }

    @Override
    protected void onProfileLoaded(UserProfile profile) {
        // Finishes the status popup like loginCallback.onSuccess, but does not call
        // client.authenticate.
        if(statusPopup != null) {
            statusPopup.setProgressVisibility(View.INVISIBLE);

            statusPopup.dismissAfterDelay();
        }
        // Saves the device language, e.g. "en", only when no language has been stored yet, so a
        // user's earlier choice is kept.
        if (DeviceSettings.getLanguage() == null)
            DeviceSettings.setLanguage(Locale.getDefault().getLanguage());
        // The 1600 ms delay leaves the status popup visible briefly before the next screen opens.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                openScreen(NewGameScreenActivity.class);
            }
        }, 1600);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.i(tag, "onActivityResult " + requestCode + " " + resultCode);

        // Google sign-in result
        if (requestCode == 123) {
            // 123 is the request code passed to startActivityForResult by the Google button.
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                try {
                    // getResult throws ApiException when Google sign-in failed, so the account is
                    // only used on success.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    GoogleSignInTask googleAuth = new GoogleSignInTask(account, this, loginCallback);
                    googleAuth.execute();
                } catch (ApiException e) {
                    Log.w(tag, "signInResult:failed code=" + e.getStatusCode());
                    toastText(e.getLocalizedMessage());
                    // Clearing the pending status stops onResume from showing the progress popup
                    // again after a failed sign-in.
                    pendingStatusRes = 0;
                }
            } else if (resultCode == RESULT_CANCELED)
                pendingStatusRes = 0;
        // VK authorization result
        } else if (requestCode == 10485) {
            // The VK SDK checks the result itself; when it does not claim the result, it is passed
            // to the superclass.
            if (resultCode == RESULT_OK) {
                try {
                    if (!com.vk.sdk.VKSdk
                            .onActivityResult(requestCode, resultCode, intent,
                                    new VKCallback<com.vk.sdk.VKAccessToken>() {
                                        @Override
                                        public void onError(VKError apiError) {
                                            // A VK error is only logged here; the popup and
                                            // pendingStatusRes are left unchanged.
                                            Logger.logEvent("auth", "vk_error", apiError.errorMessage);
                                        }

                                        @Override
                                        public void onResult(com.vk.sdk.VKAccessToken token) {
                                            Log.i(tag, "vk auth ok " + token.accessToken);
                                            // A VK token arriving here comes from the login
                                            // started in the LoggedOut case of the VK button.
                                            registerWithVkToken(token.accessToken, token.userId);
                                            Logger.logInfo("auth", "vk_ok");
                                        }
                                    }))
                        super.onActivityResult(requestCode, resultCode, intent);

                } catch (Exception e) {
                    // Any exception while the SDK handles the result ends the attempt: error
                    // toast, no pending status, popup dismissed.
                    toastResource(R.string.an_error_occurred_try_again);
                    pendingStatusRes = 0;
                    dismissDialog();

                }
            }
            // Checked after the RESULT_OK block, so a cancelled VK authorization also clears the
            // pending status.
            if (resultCode == RESULT_CANCELED)
                pendingStatusRes = 0;


        }
    }

    @Override
    public void onBackPressed() {
        playSound(R.raw.sound_button);
        // Two-press exit: the first press only shows a hint toast.
        if (exitPending)
            goHome();
        else {
            toastResource(R.string.press_again_to_exit);
            exitPending = true;

        }
    }

    protected void onPause() {
        super.onPause();
        // Removes the handler installed in onResume, so server messages are not handled while the
        // screen is paused.
        client.setMessageHandler("facade_list", null);
    }
    protected void onResume() {
        super.onResume();
        Log.i(tag, "onResume");

        // Restores the popup after returning from an external sign-in activity, e.g. the Google
        // account chooser opened with 123.
        if(pendingStatusRes > 0)
            showInfoDialog(pendingStatusRes);

        // The progress view stays up as long as the client has no HTTP URL.
        findViewById(R.id.progress_view).setVisibility(client.getHttpUrl() == null ? View.VISIBLE : View.GONE);

        // Installed on every resume and removed in onPause; a "facade_list" reply is what enables
        // the social buttons disabled in onCreate.
        client.setMessageHandler("facade_list", new CommandHandler() {
            @Override
            public void handle(JSONObject json) {
                Log.i(tag, json.toJSONString());
                // Only a message without an "error" key enables the buttons; an error reply
                // changes nothing.
                if(json.get("error") == null) {
                    googlePlusButton.setEnabled(true);
                    vkButton.setEnabled(true);
                    findViewById(R.id.progress_view).setVisibility(View.GONE);
                }

            }
        });
    }

    View googlePlusButton;
    View vkButton;

    UIObjectErrCallback<String, UserProfile> loginCallback;

    MessagePopup statusPopup;

    View mainLayout;
    View noSocialLayout;
    View idLayout;

    private String photoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registerscreen);

        googlePlusButton = findViewById(R.id.googlePlus_SigninBtn);
        vkButton = findViewById(R.id.Vk_SigninBtn);

        // Without internet the Google button is hidden, while the VK button stays visible.
        if(!NetworkUtil.hasInternet(this))
            googlePlusButton.setVisibility(View.GONE);

        // No server URL yet: social buttons stay disabled until the "facade_list" handler enables
        // them.
        if(client.getHttpUrl() == null) {
            googlePlusButton.setEnabled(false);
            vkButton.setEnabled(false);
            findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
        }

        UserSession.setSoundMuted(false);
        UserSession.setMusicOn(false);

        googlePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                // The sign-in only starts from onAccept of the policy dialog.
                new PolicyDialog(RegisterScreen.this) {
                    @Override
                    public void onAccept() {
                        try {
                            // showInfoDialog creates the popup, so statusPopup is non-null on the
                            // next line, and records the status for onResume while the Google
                            // activity is in front.
                            showInfoDialog(R.string.processing_auth);
                            statusPopup.setProgressVisibility(View.VISIBLE);

                            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
                            // Asking for an ID token with the client id from resources means the
                            // returned account carries a token for GoogleSignInTask.
                            builder.requestIdToken(RegisterScreen.this.getString(R.string.google_authclient_id));

                            GoogleSignInOptions gso = builder.build();

                            Intent signInIntent = GoogleSignIn.getClient(RegisterScreen.this, gso).getSignInIntent();
                            startActivityForResult(signInIntent, 123);
                        } catch (ActivityNotFoundException e) {
                            // Thrown when no activity can handle the sign-in intent; the message
                            // replaces the progress text and the popup closes itself.
                            statusPopup.setMessageResource(R.string.problem_using_google_auth);
                            statusPopup.dismissAfterDelay();
                            e.printStackTrace();
                        }
                    }
                }.show();

            }
        });


        vkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(R.raw.sound_button);
                new PolicyDialog(RegisterScreen.this) {
                    @Override
                    public void onAccept() {
                        showInfoDialog(R.string.processing_auth);
                        statusPopup.setProgressVisibility(View.VISIBLE);
                        // The saved VK session state decides the branch; only LoggedOut leaves the
                        // app for VK authorization.
                        com.vk.sdk.VKSdk.wakeUpSession(RegisterScreen.this, new VKCallback<com.vk.sdk.VKSdk.LoginState>() {
                            @Override
                            public void onError(VKError error) {
                                Log.i(tag, "wakeup  error " + error.errorMessage);
                                statusPopup.setMessageResource(R.string.problem_using_vk_auth);
                                statusPopup.dismissAfterDelay();
                            }

                            @Override
                            public void onResult(com.vk.sdk.VKSdk.LoginState state) {
                                switch (state) {
                                    case Pending:
                                        Log.i(tag, "VKSdk.wakeUpSession Pending");
                                        // Pending only closes the popup; the user has to tap
                                        // again.
                                        dismissDialog();
                                        break;
                                    case Unknown:
                                        // Unknown clears the VK session before closing the popup,
                                        // so the next tap starts from a logged-out state.
                                        com.vk.sdk.VKSdk.logout();
                                        dismissDialog();
                                        Log.i(tag, "VKSdk.wakeUpSession Unknown");
                                        break;
                                    case LoggedOut:
                                        Log.i(tag, "VKSdk.wakeUpSession loggedout");
                                        // Opens VK authorization; its result returns through
                                        // onActivityResult.
                                        com.vk.sdk.VKSdk.login(RegisterScreen.this);
                                        break;
                                    case LoggedIn:
                                        // An existing VK session skips the authorization activity
                                        // and registers with the stored token.
                                        showInfoDialog(R.string.processing_auth);
                                        statusPopup.setProgressVisibility(View.VISIBLE);
                                        Log.i(tag, "VKSdk.wakeUpSession logged in");
                                        com.vk.sdk.VKAccessToken token = com.vk.sdk.VKAccessToken.currentToken();
                                        registerWithVkToken(token.accessToken, token.userId);
                                        break;
                                }
                            }
                        });
                    }
                }.show();
            }
        });

        // One callback shared by the Google, VK, avatar and photo sign-in tasks; it is built in
        // onCreate, before any button can start a task.
        loginCallback = new UIObjectErrCallback<String, UserProfile>() {

            @Override
            public boolean onError(String errorCode) {
                // A screen recreated while the sign-in was away has no popup yet.
                ensurePopup();
                statusPopup.setProgressVisibility(View.INVISIBLE);
                // The sign-in has ended: a resume no longer shows its progress again.
                pendingStatusRes = 0;

                // "err0" and "Invalid Credentials" show a generic message and leave the popup
                // open; any other code shows the error_ text followed by the code, closes after a
                // delay and forgets the photo, so the next Next press uses the grid avatar.
                switch (errorCode) {
                    case "err0":
                        statusPopup.setMessageResource(R.string.an_error_occurred_try_again);
                        break;
                    case "Invalid Credentials":
                        statusPopup.setMessageResource(R.string.an_error_occurred_try_again);
                        break;
                    default:
                        statusPopup.setMessage(getString(R.string.error_) + " " + errorCode);
                        statusPopup.dismissAfterDelay();
                        photoPath = null;
                        break;
                }

                return false;
            }

            @Override
            public boolean onSuccess(UserProfile userProfile) {
                Log.i(tag, "userProfile " + userProfile.name);

                if(statusPopup != null) {
                    // Only the literal "%s" in the welcome string is replaced with the name; the
                    // result is then parsed as HTML for the popup.
                    String s =getString(R.string.welcome_string).replace("%s", userProfile.name);
                    // The one-argument Html.fromHtml is deprecated from Android N, so newer
                    // devices use the mode flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        statusPopup.setMessageSpanned(Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        statusPopup.setMessageSpanned(Html.fromHtml(s));
                    }
                    statusPopup.setProgressVisibility(View.INVISIBLE);
                    statusPopup.dismissAfterDelay();
                }

                if (DeviceSettings.getLanguage() == null)
                    DeviceSettings.setLanguage(Locale.getDefault().getLanguage());
                // The client is authenticated with the profile token before the screen switch.
                client.authenticate(userProfile.token);

                // The 1300 ms delay keeps the welcome message visible before the new game screen
                // opens.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        openScreen(NewGameScreenActivity.class);
                    }
                }, 1300);
                return false;
            }
        };


        mainLayout =  findViewById(R.id.regMainLL);

        noSocialLayout = findViewById(R.id.regNoSocial);
        idLayout = findViewById(R.id.regID);

        // Only the main panel starts visible; the others are reached through crossFade.
        mainLayout.setVisibility(View.VISIBLE);
        noSocialLayout.setVisibility(View.INVISIBLE);
        idLayout.setVisibility(View.INVISIBLE);

        mainLayout.findViewById(R.id.registerScreenLoginNoSocialButton).setOnClickListener((view)-> {
                playSound(R.raw.sound_button);
                crossFade(mainLayout, noSocialLayout);
        });

        noSocialLayout.findViewById(R.id.buttonUseTokenAuth).setOnClickListener(v -> {
            playSound(R.raw.sound_button);
            crossFade(noSocialLayout, idLayout);
        });

        noSocialLayout.findViewById(R.id.registerScreenLoginNoSocialNextBtn).setOnClickListener((view)-> {
                playSound(R.raw.sound_button);

                // The name is not trimmed, so only a completely empty field is rejected.
                String name = ((EditText) noSocialLayout.findViewById(R.id.registerScreenNameEditText)).getText().toString();
                if (name.length() == 0) {
                    toastResource(R.string.name_cannot_be_null);
                    return;
                }
                // A chosen photo takes priority over a tapped grid avatar when both are set.
                if (photoPath != null)
                    registerWithPhoto(name);
                else if (avatarUrl != null)
                    registerWithAvatar(name, avatarUrl);
                else
                    toastResource(R.string.avatar_cannot_be_null);
        });

        noSocialLayout.findViewById(R.id.registerScreenLoginNoSocialBackBtn).setOnClickListener((view)-> {
                playSound(R.raw.sound_button);
                crossFade(noSocialLayout, mainLayout);
        });

        noSocialLayout.findViewById(R.id.registerScreenLoginNoSocialChoosePhotoBtn).setOnClickListener((view)-> {
                playSound(R.raw.sound_button);
                // Camera or gallery both lead to a chosen image file; the themed wrapper styles
                // the dialog.
                new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(RegisterScreen.this, R.style.AlertDialogStyle))
                        .setTitle(R.string.settingsscreen_setavatar_dialog_caption)

                        .setPositiveButton(R.string.camera, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                launchCamera();
                            }
                        })

                        .setNegativeButton(R.string.gallery, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                pickImage();
                            }
                        })

                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
        });

        idLayout.findViewById(R.id.idContinerBack).setOnClickListener((view)-> {
                playSound(R.raw.sound_button);
                crossFade(idLayout, noSocialLayout);
        });


        // The adapter gets the same array, so flags changed in the click handler are shown after
        // notifyDataSetChanged.
        AvatarChooserAdapter adapter = new AvatarChooserAdapter(this, avatars);

        GridView gridView = findViewById(R.id.registerScreenAvatarChooseGridView);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                CheckBox cb = v.findViewById(R.id.checkBox);
                // Checks the tapped cell at once; the other cells are redrawn from the selected
                // flags.
                cb.setChecked(true);
                Log.i(tag, "selecting image " + position + " " + id);
                // Example: tapping position 2 gives client URL + "/uploads/loto/avatar_3.png".
                avatarUrl = client.getHttpUrl() + "/uploads/loto/avatar_" + (position + 1) + ".png";
                // Clearing every flag first keeps exactly one avatar selected.
                for (AvatarOption avatarOption: avatars)
                    avatarOption.selected = false;
                avatars[position].selected = true;
                adapter.notifyDataSetChanged();
            }
        });

        idLayout.findViewById(R.id.buttonLoginWithID).setOnClickListener(view -> {
            playSound(R.raw.sound_button);

            // After five counted attempts the ID login is refused.
            if(idLoginAttempts == 5) {
                toastResource(R.string.please_create_account_first);
                return;
            }

            String id = ((EditText) idLayout.findViewById(R.id.tokenEditText)).getText().toString();
            if(id.length() == 0) {
                toastResource(R.string.empty_id);
                return;
            }
            // When the client is not connected the press does nothing and does not count as an
            // attempt.
            if(client.isConnected()) {
                showInfoDialog(R.string.processing_auth);
                // The typed ID is sent as the authentication token, with the progress popup
                // already shown.
                client.authenticate(id);
                idLoginAttempts++;
            }
            if(idLoginAttempts == 7) {
                crossFade(idLayout, noSocialLayout);
            }
        });

    }

    /**
     * Avatar changes have no effect on this screen.
     */
    @Override
    public void onAvatarChanged(String url) {

    }

    @Override
    public void showInfoDialog(int statusRes) {
        // Creates the popup on first use and marks the message as pending, so onResume shows it
        // again until a failure or cancel path resets pendingStatusRes to 0.
        ensurePopup();
        statusPopup.setMessageResource(statusRes);
        // Shown centred over the activity's content root.
        statusPopup.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        pendingStatusRes = statusRes;
    }
}
