/*
 * Same flow as HttpBaseCommand, but built on loopj's SyncHttpClient. get and post block the
 * calling thread until the reply is parsed and onSuccess or onFailure has run. Pairs from each
 * call go into one shared RequestParams. A reply that parses to a JSON object reaches onSuccess; a
 * reply that fails to parse, or that onSuccess throws on, ends in onFailure with a null body.
 */
package app.http;

import android.util.Log;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import org.apache.http.Header;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class HttpCommand {
    private String url;
    private RequestParams params;
    private String tag = getClass().getSimpleName();
    /**
     * The client blocks, and Android forbids network access on the main thread, so get and post
     * have to be called from a worker thread.
     */
    SyncHttpClient client;

    public HttpCommand(String url) {
        client = new SyncHttpClient();
        Log.i(tag, url);
        this.url = url;
        params = new RequestParams();
    }

    private RequestParams buildParams(String... params) {
        // Pairs are read two at a time: an unpaired last element is ignored, and a pair with a
        // null name is skipped.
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
                // Stays null when the reply had no body or did not parse to a JSON object.
                JSONObject body = null;
                if (null != response) {
                    try {
                        String string = new String(response, "UTF-8");
                        body = (JSONObject) JSONValue.parse(string);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                HttpCommand.this.onFailure(statusCode, body);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // A parse error, a non-map body or an onSuccess that throws on it ends in onFailure
                // with no body.
                try {
                    String string = new String(response, "UTF-8");
                    JSONObject body = (JSONObject) JSONValue.parse(string);
                    HttpCommand.this.onSuccess(statusCode, body);
                } catch (Exception e) {
                    e.printStackTrace();
                    HttpCommand.this.onFailure(statusCode, null);
                }
            }
        };
    }

    public void get(String... params) {

        // Adds to the params kept from earlier calls, so reusing one command resends its old
        // pairs.
        buildParams(params);
        Log.i(tag, "GET send " + url);
        client.get(url, this.params, createResponseHandler());
    }

    public void post(String... params) {
        buildParams(params);
        Log.i(tag, "POST send " + url);
        client.post(url, this.params, createResponseHandler());
    }

    /**
     * No-op hooks, called on the same thread that called get or post.
     */
    public void onFailure(final int status, final JSONObject response) {

    }

    public void onSuccess(final int status, final JSONObject response) {

    }
}
