package app.http;

import android.util.Log;

import json.JsonMap;
import json.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

import httpclient.AsyncClient;
import httpclient.AsyncResponseHandler;
import httpclient.ContentTypes;
import httpclient.RequestParameters;

/**
 * Sends one request through an asynchronous client. The parsed JSON body goes to onSuccess or
 * onFailure, which subclasses override. Parameters accumulate across calls on the same instance.
 */
public class HttpBaseCommand {
    private String url;
    private RequestParameters params;
    private String tag = getClass().getSimpleName();
    AsyncClient client;

    public HttpBaseCommand(String url) {
        client = new AsyncClient();
        Log.i(tag, url);
        this.url = url;
        params = new RequestParameters();
    }

    private RequestParameters buildParams(String... params) {
        // The arguments are name/value pairs, so ("a","1","b","2") puts a=1 and b=2. A trailing
        // name without a value is dropped, and a pair whose name is null is skipped.
        for (int index = 0; index + 1 < params.length; index += 2) {
            if (null != params[index])
                this.params.put(params[index], params[index + 1]);
        }
        return this.params;
    }

    private AsyncResponseHandler createResponseHandler() {
        return new AsyncResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // The failure body is optional. If it is absent or cannot be parsed, onFailure
                // receives null.
                JsonMap m = null;
                if (null != response) {
                    try {
                        String string = new String(response, "UTF-8");
                        m = (JsonMap) JsonParser.parse(string);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                HttpBaseCommand.this.onFailure(statusCode, m);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If the body fails to decode or parse, or is not a JsonMap, the error is only
                // printed. In that case neither onSuccess nor onFailure is called.
                try {
                    String string = new String(response, "UTF-8");
                    JsonMap m = (JsonMap) JsonParser.parse(string);
                    HttpBaseCommand.this.onSuccess(statusCode, m);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void addIntParam(String name, int value) {
        // The value is sent as its decimal string, so 42 becomes "42".
        params.add(name, value + "");
    }

    /**
     * Returns false when the file cannot be opened.
     */
    public boolean addFileParam(String name, String path) {
        try {
            params.putFile(name, new File(path));
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void get(String... params) {

        buildParams(params);
        Log.i(tag, "GET send " + url);
        client.get(url, this.params, createResponseHandler());
    }

    public void post(String... params) {
        buildParams(params);
        Log.i(tag, "POST send " + url);
        // The content type is set on every post because the client is kept for the life of the
        // command.
        client.setContentType(ContentTypes.getDefault());
        client.post(url, this.params, createResponseHandler());
    }

    public void setTimeout(int connectTimeout, int responseTimeout) {
        this.client.setTimeout(connectTimeout, responseTimeout);
    }

    /**
     * This is an empty hook for subclasses. The response may be null.
     */
    public void onFailure(final int key, final JsonMap response) {

    }

    public void onSuccess(final int key, final JsonMap response) {

    }
}
