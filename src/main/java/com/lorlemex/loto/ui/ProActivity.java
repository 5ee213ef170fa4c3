/*
 * Base activity for the game's screens: it wires each screen to the game server connection and
 * owns the shared popup, toast and dialog UI. On every resume it points the connector from
 * LotoGameConnector.getDefault() at itself and registers handlers for server commands and pushes,
 * such as errors, toasts, gifts, invites and connection state. On pause it removes them again.
 * Dialogs shown through currentDialog and the InfoDialogsManager are closed by closePopup, which
 * lifecycle and back handlers call. The top info popup reports connection progress. Helpers start
 * gallery, camera and crop pickers and resize images for the avatar; subclasses handle the
 * results.
 */
package com.lorlemex.loto.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lorlemex.loto.R;
import com.lorlemex.loto.events.billing.Gift;
import com.lorlemex.loto.events.game.IamInvited;
import com.lorlemex.loto.events.ui.FriendsRequest;
import com.lorlemex.loto.net.websocket.ConnectionListener;
import com.lorlemex.loto.net.websocket.JsonCommandListener;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.net.websocket.ObjectCommandListener;
import com.lorlemex.loto.net.websocket.ProtocolState;
import com.lorlemex.loto.net.websocket.WebsocketConnector;
import app.dialogs.MessageDialog;
import app.ui.ToastWrapper;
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
import com.lorlemex.util.Analytics;
import com.lorlemex.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.json.simple.JSONObject;

public class ProActivity extends Activity {
    /**
     * Request codes let a subclass's onActivityResult tell which picker returned; crop results
     * come back under 3.
     */
    protected final int REQUESTCODE_CROP = 3;
    // Field values for the various available request codes
    protected final int REQUESTCODE_GALLERY = 1;
    protected final int REQUESTCODE_CAMERA = 2;
    /**
     * Built from the runtime class, so each subclass logs and reports analytics under its own
     * simple name.
     */
    protected String LOG = getClass().getSimpleName();
    public LotoGameConnector connector = LotoGameConnector.getDefault();
    protected UserProfile userProfile;
    protected CurrentGameBean gameBean = CurrentGameBean.getInstance();
    /**
     * At most one dialog is tracked here; showing a new tracked dialog goes through closePopup
     * first so the old one is dismissed.
     */
    AlertDialog currentDialog = null;
    TopInfoPopupWindow networkInfoPopup;
    /**
     * Set when the disconnected dialog is first shown and reset by
     * ConnectionStateListener.onConnected, so repeated disconnect events show it only once per
     * connection loss.
     */
    protected boolean onDisconnectedDialogShown = false;
    protected ToastCommandHandler toastCommandHandler = new ToastCommandHandler();
    private final ConnectionStateListener GUIConnectionListener = new ConnectionStateListener();

    /**
     * With nothing focused, getCurrentFocus returns null; a fresh View stands in so getWindowToken
     * is not called on null.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v == null)
            v = new View(this);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void onConversationMessage(ConversationMessage object) {
        new PrivateConvMessageDialog(this, object).show();
    }

    /**
     * Switches current screen only if new destination is different from the
     * current one
     *
     * @param targetClass
     */
    public void switchScreen(Class targetClass) {
        if (!this.getClass().equals(targetClass)) {
            Intent intent = new Intent(ProActivity.this, targetClass);
            startActivity(intent);
        }
    }

    protected boolean showAd() {
        return AdManager.getInstance().showAd();
    }

    /**
     * Runs on every resume, so the listeners below always belong to the activity in front; onPause
     * clears each key set here.
     */
    protected void onResume() {
        super.onResume();
        Analytics.sendScreenChangeEvent(LOG);
        connector.context = this;
        // Without internet any tracked dialog is closed first so the message dialog is not stacked
        // on it; with internet connect is requested straight away.
        if (!NetworkUtil.hasInternet(this)) {
            closePopup();
            new MessageDialog(this, R.string.check_inet_connection).show();
        } else
            connector.connect();
        connector.setGUIConnectionListener(GUIConnectionListener);

        connector.setGUICommandListener("auth_error",
                new JsonCommandListener() {
                    @Override
                    public void onCommand(final JSONObject object) {
                        switchScreen(RegisterScreen.class);
                    }
                });

        connector.setGUICommandListener("room_choose_error",
                new JsonCommandListener() {
                    @Override
                    public void onCommand(final JSONObject object) {
                        // Only the code "no_coins" gets its own message; any other or missing code
                        // shows the generic creation error, and in both cases the current game's
                        // features are cleared.
                        String code = (String) object.get("code");
                        if ("no_coins".equals(code))
                            showToast(R.string.not_enough_points);
                        else
                            showToast(R.string.error_while_creating_game);
                        gameBean.features.clear();
                    }
                });

        connector.setGUICommandListener("error",
                new JsonCommandListener() {
                    @Override
                    public void onCommand(final JSONObject object) {
                        String code = (String) object.get("code");
                        // A missing code is dropped, as an unknown one is.
                        if (code == null) return;
                        try {
                            // valueOf throws IllegalArgumentException for a code not in
                            // ProtocolError. An unknown code is dropped silently.
                            WebsocketConnector.ProtocolError error = WebsocketConnector.ProtocolError.valueOf(code);
                            Log.w(LOG, "WS Error: " + code);
                            switch (error) {
                                // The unknown-user error wipes the stored login: the id becomes 0
                                // and the token null, the profile is saved, and the user is sent
                                // to registration.
                                case ENUSR:
                                    showToast(R.string.user_not_exists);
                                    UserProfile profile = BeanStoreManager.getUserProfile();
                                    profile.id = 0L;
                                    profile.setToken(null);
                                    BeanStoreManager.putUserProfile(profile);
                                    switchScreen(RegisterScreen.class);
                                    break;
                            }
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                });

        // Toast payloads may be a String or an Integer string resource; ToastCommandHandler picks
        // the showToast overload by type.
        connector.setObjectListener("toast", toastCommandHandler);
        connector.setObjectListener("push:incoming_msg", new ObjectCommandListener<ConversationMessage>() {
            @Override
            public void onCommand(ConversationMessage object) {
                soundNotification(R.raw.sound_notification);
                onConversationMessage(object);
            }
        });
        connector.setObjectListener("push:gift", new ObjectCommandListener<Gift>() {
            @Override
            public void onCommand(Gift object) {
                // The profile is synced before the gift dialog, since a gift can change the user's
                // stored profile data.
                connector.profileSync();
                showGiftAcquiredFromPushNotification(object);
            }
        });

        connector.setGUICommandListener("ad_load", new JsonCommandListener() {
            @Override
            public void onCommand(JSONObject object) {
                Log.i(LOG, "loading resultScreenAd");
                AdManager.getInstance().prepareInterstitial(AdManager.resultScreenAd);
            }
        });

        connector.setObjectListener("push:friend", new ObjectCommandListener<FriendsRequest>() {
            @Override
            public void onCommand(FriendsRequest object) {
                showNewFriendRequestFromPushNotification(object);
            }
        });

        // The payload is either literal text or a string resource id; any other type fails the
        // Integer cast.
        connector.setObjectListener("infoDialog", new ObjectCommandListener() {
            @Override
            public void onCommand(Object object) {
                closePopup();
                if (object instanceof String)
                    currentDialog = new MessageDialog(ProActivity.this, (String) object);
                else
                    currentDialog = new MessageDialog(ProActivity.this, (Integer) object);
                currentDialog.show();
            }
        });

        connector.setObjectListener("onDisconnected", new ObjectCommandListener() {
            @Override
            public void onCommand(Object object) {
                if (!onDisconnectedDialogShown) {
                    onDisconnectedDialogShown = true;
                    // Three cases: no tracked dialog gets a new one; another kind of dialog is
                    // dismissed and replaced; an existing disconnected dialog that was hidden is
                    // shown again.
                    if (currentDialog == null) {
                        currentDialog = new DisconnectedDialog(ProActivity.this);
                        currentDialog.show();
                    } else if (!(currentDialog instanceof DisconnectedDialog)) {
                        currentDialog.dismiss();
                        currentDialog = new DisconnectedDialog(ProActivity.this);
                        currentDialog.show();
                    } else if (!currentDialog.isShowing())
                        currentDialog.show();
                }
            }
        });
        connector.setObjectListener("updateDialog", new ObjectCommandListener<Integer>() {
            @Override
            public void onCommand(Integer object) {
                closePopup();
                currentDialog = new UpdateDialog(ProActivity.this);
                currentDialog.show();
            }
        });

        connector.setObjectListener("push:game_invite", new ObjectCommandListener<IamInvited>() {
            @Override
            public void onCommand(IamInvited object) {
                handleGameInvite(object);
            }
        });

        connector.setObjectListener("userProfile", new ObjectCommandListener<UserProfile>() {
            @Override
            public void onCommand(UserProfile object) {
                // The profile is stored before the onAuthorized hook runs, so subclasses can read
                // userProfile inside it.
                userProfile = object;
                onAuthorized(object);
            }
        });

        connector.setObjectListener("connectionState", new ObjectCommandListener<ProtocolState>() {
            @Override
            public void onCommand(final ProtocolState object) {
                protocolStateChanged(object);
            }
        });

        // An invite carried in the launching intent is handled in place of the connection check
        // below, so neither the connecting popup nor the state replay happens on that resume.
        Serializable extra = getIntent().getSerializableExtra("game_invite");
        // It is shown once: later resumes refresh the connection as usual.
        getIntent().removeExtra("game_invite");
        if (extra != null)
            handleGameInvite((IamInvited) extra);
        else {
            // If not yet connected, the connecting popup goes up and connect is requested again;
            // otherwise any leftover popup is hidden.
            if (!connector.isConnected()) {
                showTopInfoPopupView(R.string.connecting_to_gameserver);
                connector.connect();
            } else
                hideInfoPopup();
            // Replays the connector's current state so the popup matches it even if the change
            // happened while another activity was in front.
            protocolStateChanged(connector.state);
        }
    }

    /**
     * Asks the system crop activity for a square 256x256 image returned inside the result data; a
     * missing crop app only produces a toast.
     */
    protected void openCropIntent(Uri picUri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");

            cropIntent.setDataAndType(picUri, "image/*");
            cropIntent.putExtra("crop", true);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("scaleUpIfNeeded", true);
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            cropIntent.putExtra("return-data", true);

            startActivityForResult(cropIntent, REQUESTCODE_CROP);
        }
        catch(ActivityNotFoundException e) {
            ToastWrapper.makeText(this, "Whoops - your device doesn't support the crop action!").show();
        }
    }

    /**
     * Lets the user pick from images in external media storage; the chosen item arrives under
     * request code 1.
     */
    protected void openGalleryIntent() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUESTCODE_GALLERY);
        } catch (ActivityNotFoundException e) {
            ToastWrapper.makeText(this, "Whoops - your device doesn't support image_pick action!").show();
        }
    }

    /**
     * The camera result arrives under request code 2; a device without a camera app gets a toast.
     */
    protected void openCameraIntent() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, REQUESTCODE_CAMERA);
        } catch (ActivityNotFoundException e) {
            ToastWrapper.makeText(this, "Whoops - your device doesn't support the camera action!").show();
        }
    }

    /**
     * Scales each axis on its own, so aspect ratio is not kept: a 512x256 bitmap resized to
     * 256x256 uses factors 0.5 and 1.0. The input bitmap is recycled, so callers must not use it
     * after this call.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // calculate the scale
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // createa matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();//kinda don't need it anymore
        return resizedBitmap;
    }

    /**
     * The name is fixed, so each avatar saved with this file replaces the previous one in the
     * external cache directory.
     */
    protected File createAvatarFile() {
        String fileName = "avatar.png";
        return new File(getExternalCacheDir().getAbsolutePath(), fileName);
    }

    /**
     * The bitmap passed in is recycled by getResizedBitmap; the file gets a 256x256 JPEG at
     * quality 85.
     */
    protected File saveToFile(Bitmap selectedBitmap, File file) throws IOException {
        selectedBitmap = getResizedBitmap(selectedBitmap, 256, 256);
        FileOutputStream fOut = new FileOutputStream(file);
        selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
        fOut.flush();
        fOut.close();
        return file;
    }

    /**
     * The image is inserted into the shared media store under the title "Title", and the returned
     * content path is parsed into a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the file path column from the first row of the query result; the cursor is closed
     * before returning.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String ret = cursor.getString(idx);
        cursor.close();
        return ret;
    }

    /**
     * Hook for subclasses, called after the server sends the user profile; the base does nothing.
     */
    protected void onAuthorized(UserProfile event) {

    }

    /**
     * Each key registered in onResume is reset to null here; a key added there but not here would
     * keep calling into this activity after it leaves the front.
     */
    protected void onPause() {
        super.onPause();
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
        closePopup();
    }

    protected void onDestroy() {
        super.onDestroy();
        closePopup();
    }

    protected void onStop() {
        super.onStop();
        closePopup();
    }

    /**
     * Plays the notification sound and shows the invite dialog, both from a push and from an
     * invite passed in the launch intent.
     */
    protected void handleGameInvite(final IamInvited object) {
        soundNotification(R.raw.sound_notification);
        InfoDialogsManager.gameInviteDialog(ProActivity.this, object);
    }

    protected void showGiftAcquiredFromPushNotification(final Gift object) {
        soundNotification(R.raw.sound_got_it);
        InfoDialogsManager.giftAcquiredDialog(ProActivity.this, object);
    }

    /**
     * The literal "%s" in the string resource is replaced with the requester's name by plain text
     * substitution.
     */
    protected void showNewFriendRequestFromPushNotification(final FriendsRequest object) {
        soundNotification(R.raw.sound_got_it);
        showToast(getString(R.string.adds_to_friends).replace("%s", object.name));
    }

    /**
     * Uses the application context, so the toast does not hold on to this activity.
     */
    public void showToast(final String message) {
        ToastWrapper.makeTextWithDuration(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(final Integer message) {
        ToastWrapper.makeTextResourceWithDuration(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showRotatingPopup(final int label) {
        InfoDialogsManager.createSimpleInfoDialogWithContentAndSpinner(ProActivity.this, label);
    }

    /**
     * This variant is not stored in currentDialog, so closePopup does not dismiss it, unlike the
     * String variant below.
     */
    protected void showSimplePopup(final int label) {
        new MessageDialog(this, label).show();
    }

    protected void showSimplePopup(final String label) {
        closePopup();
        currentDialog = new MessageDialog(this, label);
        currentDialog.show();
    }

    /**
     * Dismisses the tracked dialog, then returns what InfoDialogsManager.closeCurrentDialog
     * reports for its own dialog.
     */
    public boolean closePopup() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        return InfoDialogsManager.closeCurrentDialog();
    }

    public void onBackPressed() {
        closePopup();
        super.onBackPressed();
    }

    /**
     * Shows the what's-new dialog once per app version: 2.5 seconds later it closes any popup,
     * shows the dialog and stores the current version, so later calls find it equal and do
     * nothing.
     */
    public void tryShowingWhatsNewDialog() {
        final String version = Version.get();
        if (!version.equals(BeanStoreManager.getAppVersion())) {
            final ProActivity activity = this;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    closePopup();
                    InfoDialogsManager.createSimpleInfoDialogWithHeaderAndContent(activity, R.string.whats_new, R.string.whats_new_content);
                    BeanStoreManager.putAppVersion(version);
                }
            }, 2500);
        }
    }

    /**
     * Brings up the home screen, leaving the app's task in the background instead of finishing
     * activities.
     */
    public void exitApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void soundNotification(final int raw) {
        SoundManager.getInstance().play(raw);
    }

    /**
     * The top popup is created on first use and reused; it is anchored to the activity's content
     * root at the top.
     */
    public void showTopInfoPopupView(final int stringRes) {
        if (networkInfoPopup == null)
            networkInfoPopup = new TopInfoPopupWindow(this);
        networkInfoPopup.show(findViewById(android.R.id.content), stringRes, Gravity.TOP);
    }


    public void showTopInfoPopupView(final String infoText) {
        if (networkInfoPopup == null)
            networkInfoPopup = new TopInfoPopupWindow(this);
        networkInfoPopup.show(findViewById(android.R.id.content), infoText, Gravity.TOP);
    }

    /**
     * The delay variants pass the value to showAutoHide, so the popup hides itself afterwards.
     */
    public void showTopInfoPopupView(final int stringRes, final int delay) {
        if (networkInfoPopup == null)
            networkInfoPopup = new TopInfoPopupWindow(this);
        networkInfoPopup.showAutoHide(findViewById(android.R.id.content), stringRes, Gravity.TOP, delay);
    }

    public void showTopInfoPopupView(final String infoText, final int delay) {
        if (networkInfoPopup == null)
            networkInfoPopup = new TopInfoPopupWindow(this);
        networkInfoPopup.showAutoHide(findViewById(android.R.id.content), infoText, Gravity.TOP, delay);
    }

    /**
     * Safe to call before any popup exists; it dismisses only a popup that is currently showing.
     */
    public void hideInfoPopup() {
        if (networkInfoPopup != null && networkInfoPopup.isShowing())
            networkInfoPopup.dismiss();
    }

    public String getMarketUrl() {
        return "http://play.google.com/store/apps/details?id=" + getPackageName();
    }

    public void switchWebviewScreen(final String url) {
        Intent intent = new Intent(ProActivity.this, WebViewScreen.class);
        Bundle b = new Bundle();
        b.putString("url", url);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Hook for subclasses, called when the protocol reaches READY; the base does nothing.
     */
    public void onConnectorReady() {

    }

    /**
     * Maps connection states to popup messages; READY hides the popup and calls the ready hook.
     * CONNECTED shows an auth message for 2000 only if the connector has never authorized, and
     * states not listed change nothing.
     */
    public void protocolStateChanged(final ProtocolState object) {
        switch (object) {
            case NO_INET:
                showTopInfoPopupView(R.string.waiting_for_connection);
                break;
            case READY:
                hideInfoPopup();
                onConnectorReady();
                break;
            case DISCONNECTED:
                showTopInfoPopupView(R.string.gameserver_connection_lost);
                break;
            case NO_SERVERSLIST:
                showTopInfoPopupView(R.string.getting_servers_list);
                break;
            case CONNECTED:
                if (!connector.wasSomedayAuth()) {
                    showTopInfoPopupView(R.string.processing_auth, 2000);
                }
                break;
        }
    }

    /**
     * Both animations last 1000 ms; the hidden view ends INVISIBLE, so it still takes its layout
     * space.
     */
    protected void crossfade(final View hiding, final View revealing) {
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        revealing.setAlpha(0f);
        revealing.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        revealing.animate()
                .alpha(1f)
                .setDuration(1000)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to INVISIBLE.
        hiding.animate()
                .alpha(0f)
                .setDuration(1000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        hiding.setVisibility(View.INVISIBLE);
                    }
                });
    }


    /**
     * Shows a payload as a toast: a String as text, anything else cast to an Integer string
     * resource.
     */
    class ToastCommandHandler implements ObjectCommandListener {

        @Override
        public void onCommand(final Object object) {
            if (object instanceof String)
                showToast((String) object);
            else
                showToast((Integer) object);
        }
    }

    /**
     * Connection callbacks: on connect the popup is hidden and the disconnect flag reset, so a
     * later loss can show the disconnected dialog again.
     */
    class ConnectionStateListener implements ConnectionListener {

        @Override
        public void onConnected() {
            hideInfoPopup();
            onDisconnectedDialogShown = false;
        }

        @Override
        public void onDisconnected() {
            // Loss of connection shows the connecting message at the top; the dialog comes only
            // through the onDisconnected command.
            showTopInfoPopupView(R.string.connecting_to_gameserver);
        }
    }
}
