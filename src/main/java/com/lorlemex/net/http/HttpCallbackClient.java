/*
 * Wraps one URL and sends GET or POST requests to it, turning flat key, value string arrays into
 * request parameters. Replies are decoded as UTF-8 JSON objects and delivered to the onOk or
 * onFail hooks. These hooks are empty here and are overridden by subclasses such as the one in
 * HttpBaseCommand.
 */
package com.lorlemex.net.http;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class HttpCallbackClient {
    private String LOG = getClass().getSimpleName() ;
    private String url;

    public HttpCallbackClient(String link) {
        Log.i(LOG, link);
        url = link;
    }

    public void onFail(int statusCode, JSONObject data) {
    }

    public void onOk(int statusCode, JSONObject data) {

    }


    public void post(String... data) {
        RequestParams params = fromArray(data);
        // Each request builds its own AsyncHttpClient, so no client state is shared between calls.
        AsyncHttpClient client = new AsyncHttpClient() ;
        Log.i(LOG, "POST send " + url);

        client.post(url, params, getHandler());
    }


    public void get(String... data) {
        RequestParams params = fromArray(data);
        AsyncHttpClient client = new AsyncHttpClient() ;

        Log.i(LOG, "GET send "+url);
        client.get(url, params, getHandler());

    }


    private AsyncHttpResponseHandler getHandler() {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed response with no body, or with a body that does not parse as a JSON
                // object, still reaches onFail, with null data.
                JSONObject object = null;
                if (responseBody != null) {
                    try {
                        String resp = new String(responseBody, "UTF-8") ;
                        object = (JSONObject) JSONValue.parse(resp);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(LOG, "respBody is null "+statusCode);
                }
                onFail(statusCode, object);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Parse or callback errors end in onFail with no body; a non-object JSON body gives
                // a cast error and ends here too.
                try {
                    String response =  new String(responseBody, "UTF-8") ;
                    JSONObject object = (JSONObject) JSONValue.parse(response);
                    onOk(statusCode, object);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFail(statusCode, null);
                }

            }
        };
    }


    /**
     * Reads arguments as key, value pairs: a pair with a null key is skipped and an odd last
     * element is ignored, so [token, t, id, 5, x] yields token=t and id=5.
     */
    private RequestParams fromArray(String... args) {
        RequestParams object = new RequestParams();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i] != null) {
                object.put(args[i], args[i + 1]);
            }
        }
        return object;
    }

}
