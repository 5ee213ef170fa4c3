/*
 * Wraps a loopj AsyncHttpClient for one URL. get or post folds the given name-value pairs into a
 * RequestParams, sends the request, and decodes the reply as a json-simple JSONObject. It then
 * calls the overridable onSuccess or onFailure hook, both of which do nothing by default. Pairs
 * added earlier with addIntParam or addFileParam are sent too, because everything shares the one
 * RequestParams field. The request runs asynchronously, so get and post return before either hook
 * runs.
 */
package app.http;

import android.util.Log;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpBaseCommand {
    private String url;
    private RequestParams params;
    private String tag = getClass().getSimpleName();
    /**
     * Each command creates its own client, so setTimeout affects only this command.
     */
    AsyncHttpClient client;

    public HttpBaseCommand(String url) {
        client = new AsyncHttpClient();
        Log.i(tag, url);
        this.url = url;
        params = new RequestParams();
    }

    private RequestParams buildParams(String... params) {
        // Reads params as name, value pairs. The index + 1 < length test drops an unpaired last
        // element, and a pair with a null name is skipped. With {"token","t","id"}, only token is
        // added.
        for (int index = 0; index + 1 < params.length; index += 2) {
            if (null != params[index])
                this.params.put(params[index], params[index + 1]);
        }
        return this.params;
    }

    private AsyncHttpResponseHandler createResponseHandler() {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                JSONObject body = null;
                // A failure can arrive with no body. A body that is not valid JSON, or is JSON but
                // not an object, also leaves body null.
                if (null != response) {
                    try {
                        String string = new String(response, "UTF-8");
                        body = (JSONObject) JSONValue.parse(string);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                HttpBaseCommand.this.onFailure(statusCode, body);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If the body fails to decode or parse, is not a JSONObject, or onSuccess throws on
                // it, the request ends in onFailure with no body.
                try {
                    String string = new String(response, "UTF-8");
                    JSONObject body = (JSONObject) JSONValue.parse(string);
                    HttpBaseCommand.this.onSuccess(statusCode, body);
                } catch (Exception e) {
                    e.printStackTrace();
                    HttpBaseCommand.this.onFailure(statusCode, null);
                }
            }
        };
    }

    /**
     * Stored as its decimal string, for example 42 becomes "42".
     */
    public void addIntParam(String name, int value) {
        params.add(name, value + "");
    }

    /**
     * Returns false and leaves params unchanged when RequestParams rejects the path with
     * FileNotFoundException.
     */
    public boolean addFileParam(String name, String path) {
        try {
            params.put(name, new File(path));
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void get(String... params) {

        // Pairs are merged into the params that earlier calls built, so a second get or post on
        // the same command also resends the first call's pairs.
        buildParams(params);
        Log.i(tag, "GET send " + url);
        client.get(url, this.params, createResponseHandler());
    }

    public void post(String... params) {
        buildParams(params);
        Log.i(tag, "POST send " + url);
        client.post(url, this.params, createResponseHandler());
    }

    public void setTimeout(int connectTimeout, int responseTimeout) {
        this.client.setConnectTimeout(connectTimeout);
        this.client.setResponseTimeout(responseTimeout);
    }

    /**
     * Default hooks do nothing and subclasses override them. status is the HTTP code, and response
     * is null when the body was missing or was not a JSON object.
     */
    public void onFailure(final int status, final JSONObject response) {

    }

    public void onSuccess(final int status, final JSONObject response) {

    }
}
