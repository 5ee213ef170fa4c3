/*
 * Signs in to the game server with a VK access token and user id that were obtained before this
 * task was created. doInBackground only returns the stored token, so the AsyncTask simply moves
 * the HTTP post into onPostExecute on the UI thread. The post goes to "/auth/vk/signin". The reply
 * is handled the same way as in the Google strategy: an "ok" status stores the profile and calls
 * onSuccess, and anything else calls onError.
 */
package com.lorlemex.loto.util.auth;

import android.os.AsyncTask;
import android.util.Log;

import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.net.http.HttpCallbackClient;
import com.lorlemex.ui.UIObjectErrCallback;
import util.ReflectionJsonMapper;

import org.json.simple.JSONObject;

public class VkAuthStrategy extends AsyncTask<String, Void, String> implements  BaseStrategy{

    public static final int activityResultCode = 10485;

    private String TAG = getClass().getSimpleName();

    private String accountToken;
    private String userId;

    private UIObjectErrCallback<String, UserProfile> callback;

    public VkAuthStrategy(String accountToken, String userId, UIObjectErrCallback<String, UserProfile> callback) {
        this.accountToken = accountToken;
        this.callback = callback;
        this.userId = userId;
    }

    @Override
    protected String doInBackground(String... strings) {
        // No background work is done; this value becomes the onPostExecute parameter.
        return accountToken;
    }

    @Override
    protected void onPostExecute(String accountToken) {
        // Reads the field and not the parameter. Both hold the same value, because doInBackground
        // returns the field.
        Log.i(TAG, "accountToken present: " + (VkAuthStrategy.this.accountToken != null));
        new HttpCallbackClient(LotoGameConnector.getDefault().getServerHttpOrigin() + "/auth/vk/signin" ) {
            @Override
            public void onFail(int fail, JSONObject obj) {
                // A status of 0 is treated as no network: the callback gets ERR_NO_INET and the
                // connector moves on to its next server origin.
                if (fail == 0){
                    callback.onError(ERR_NO_INET);
                    LotoGameConnector.getDefault().gotoNextHttpServerOrigin();
                }
                else {
                    Log.i(TAG, "onFail " + fail + " " + (obj != null));
                    try {
                        String errCode = (String) obj.get("code");
                        if (errCode != null) callback.onError(errCode);
                    } catch (Exception e){}
                    finally {
                        // The finally block always adds "err" plus the status, even after a server
                        // code has already been reported.
                        callback.onError("err"+fail);
                    }

                }
            }

            @Override
            public void onOk(int ok, JSONObject obj) {
                // A failure to parse the response is printed and reported as "err" plus the status.
                try {
                    if (((String)obj.get("status")).equals("ok")){
                        UserProfile profile = ReflectionJsonMapper.toObject(UserProfile.class, obj.get("profile"));
                        BeanStoreManager.putUserProfile(profile);
                        callback.onSuccess(profile);
                    }else{
                        callback.onError((String)obj.get("code"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError("err" + ok);
                }
            }
        }.post("access_token", VkAuthStrategy.this.accountToken, "userId", userId);
    }
}
