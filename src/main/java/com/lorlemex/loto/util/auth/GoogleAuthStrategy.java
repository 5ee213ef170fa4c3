/*
 * Gets a Google OAuth2 access token for one account on a background thread, then signs in to the
 * game server with it. doInBackground calls GoogleAuthUtil.getToken. The token it returns, or
 * null, reaches onPostExecute on the UI thread. There the token is posted to "/auth/google/signin"
 * on the current server origin. An "ok" reply is mapped to a UserProfile, stored through
 * BeanStoreManager and handed to the callback. Any other outcome reaches the callback as an error
 * string.
 */
package com.lorlemex.loto.util.auth;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.ui.ProActivity;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.net.http.HttpCallbackClient;
import com.lorlemex.ui.UIObjectErrCallback;
import util.ReflectionJsonMapper;

import java.io.IOException;

import org.json.simple.JSONObject;

public class GoogleAuthStrategy  extends AsyncTask<String, Void, String> implements  BaseStrategy{

    private static final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile";
    private static final String G_PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";
    private static final String USERINFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
    /**
     * Request code given to startActivityForResult when Google needs the user's consent, so the
     * activity can recognise that result.
     */
    public static final int activityResultCode = 123;

    private String TAG = getClass().getSimpleName();

    private String accountName;
    private ProActivity activity;
    private UIObjectErrCallback<String, UserProfile> callback;

    public GoogleAuthStrategy(String accountName, ProActivity activity, UIObjectErrCallback<String, UserProfile> callback) {
        this.accountName = accountName;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Stays null if any of the three exceptions below is caught, and onPostExecute then
        // receives null.
        String token = null;
        Log.i(TAG, "accountName " + accountName);

        try {
            // getToken blocks while it talks to Google, which is why it runs in doInBackground and
            // not on the UI thread.
            token = GoogleAuthUtil.getToken(activity, accountName, SCOPES);
        } catch (UserRecoverableAuthException userAuthEx) {
            // Start the user recoverable action using the intent returned by
            // getIntent()
            activity.startActivityForResult(
                    userAuthEx.getIntent(),
                    activityResultCode);
        } catch (IOException e) {
            Log.d(TAG, "IOException");
        } catch (GoogleAuthException fatalAuthEx) {
            Log.d(TAG, "Fatal Authorization Exception"+fatalAuthEx.getLocalizedMessage());
        }


        return token;
    }

    @Override
    protected void onPostExecute(String accountToken) {
        Log.i(TAG, "token from google oauth2 received: " + (accountToken != null));
        // The anonymous client's onFail and onOk turn the server reply into exactly one success or
        // into error reports on the callback.
        new HttpCallbackClient(LotoGameConnector.getDefault().getServerHttpOrigin() + "/auth/google/signin" ) {
            @Override
            public void onFail(int fail, JSONObject obj) {
                // Status 0 means no connection. The code reports ERR_NO_INET and moves
                // LotoGameConnector to its next HTTP origin, so the next attempt goes to a
                // different server.
                if (fail == 0){
                    callback.onError(ERR_NO_INET);
                    LotoGameConnector.getDefault().gotoNextHttpServerOrigin();
                }
                else {
                    Log.i(TAG, "onFail " + fail + " " + (obj != null));
                    // If obj is null or "code" is not a String, the exception is swallowed. When a
                    // server code is present, it is reported before the finally block runs.
                    try {
                        String errCode = (String) obj.get("code");
                        if (errCode != null) callback.onError(errCode);
                    } catch (Exception e){}
                    finally {
                        // Runs in every non-zero case, so the callback always gets "err" plus the
                        // status, for example "err500" for status 500.
                        callback.onError("err"+fail);
                    }

                }
            }

            @Override
            public void onOk(int ok, JSONObject obj) {
                try {
                    Log.i(TAG,ok + " " + obj);
                    // A missing "status" throws here and ends in the catch below, so only an
                    // explicit "ok" leads to a stored profile.
                    if (((String)obj.get("status")).equals("ok")){
                        // The JSON "profile" object is mapped onto UserProfile by reflection. It
                        // is persisted before onSuccess, so the callback can already read it from
                        // storage.
                        UserProfile profile = ReflectionJsonMapper.toObject(UserProfile.class, obj.get("profile"));
                        BeanStoreManager.putUserProfile(profile);
                        callback.onSuccess(profile);
                    }else{
                        callback.onError((String)obj.get("code"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Mapping or casting failures are reported as "err" plus the HTTP status, for
                    // example "err200".
                    callback.onError("err" + ok);
                }
            }
        }.post("access_token", accountToken);
    }
}
