/*
 * Uploads the file at a given path to the server's /api/upload endpoint as form data, together
 * with the stored profile's token and id, all from inside the constructor. The response arrives
 * through asynchronous callbacks. When a URL comes back, the profile's avatar is updated and
 * saved, and the URL is passed to the delegate's handleResult. Every error outcome goes to
 * handleSource as a short code string. The no-argument onSuccess and onFailure methods are empty.
 */
package com.lorlemex.loto.net.http;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import app.http.ApiCaller;
import app.user.UserSession;
import com.lorlemex.loto.net.util.ServerChooseUtil;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class AvatarUploader {

    /**
     * Log tag taken from the runtime class name.
     */
    private String LOG = getClass().getSimpleName();

    public void onSuccess(){}
    public void onFailure(){}

    public AvatarUploader(String path, ApiCaller.ParseCallback<String, String> delegate) {
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        Log.i(LOG, "file " + path + " ConnectTimeout=" + client.getConnectTimeout());
        // Sets the connect timeout to 120000 ms, that is two minutes.
        client.setConnectTimeout(120000);
        // A missing file is only logged, and the upload request is still sent.
        try {
            File file = new File(path);
            params.put("file", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // This profile object is reused in the success callback to store the new avatar.
        final UserProfile userProfile = UserSession.readProfile();
        params.put("token", userProfile.token);
        params.put("id", userProfile.id);
        Log.i(LOG, "url " + ServerChooseUtil.getServerUrl() + "/api/upload");
        // The client is asynchronous, so the constructor returns before either callback runs.
        client.post( ServerChooseUtil.getServerUrl() + "/api/upload", params, new AsyncHttpResponseHandler() {

            // An HTTP success can still carry an "err" field, whose code is reported. A body that
            // does not parse or lacks the link is reported as a file server error.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String s = new String(responseBody, "UTF-8");
                    Log.i(LOG, "http " + s);
                    JSONObject jsonNodes = (JSONObject) JSONValue.parse(s);
                    if (jsonNodes.get("err") != null) {
                        delegate.handleSource((String) jsonNodes.get("err"));
                    } else {
                        // Expects response to be an array whose first object holds url. A null or
                        // empty array, or a value of the wrong type, throws and is caught below. A
                        // non-string err field likewise ends up as fileserver_error.
                        JSONArray arr = (JSONArray) jsonNodes.get("response");
                        JSONObject node = (JSONObject) arr.get(0);
                        String ava = (String) node.get("url");
                        Log.i(LOG, "http " + ava);
                        // The profile is saved before the delegate is notified, so the stored
                        // profile already holds the new link when handleResult runs.
                        if (ava != null) {
                            userProfile.avatar = ava;
                            UserSession.saveProfile(userProfile);
                            delegate.handleResult(ava);
                        } else {
                            delegate.handleSource("no_link_responded");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    delegate.handleSource("fileserver_error");
                }

            }

            // No answer at all (status 0) is reported as no_inet, any other failure as a file server error.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // The error body is only logged; the reported code depends on the status alone.
                if (errorResponse != null) {
                    try {
                        String s = new String(errorResponse, "UTF-8");
                        Log.i(LOG, "http :   " + statusCode + " " + s);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    Log.i(LOG, "respBody is null " + statusCode);
                }
                delegate.handleSource(statusCode == 0 ? "no_inet" : "fileserver_error");

            }
        });


    }

}
