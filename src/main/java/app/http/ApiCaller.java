/*
 * Sends a GET or POST with the stored token pair placed ahead of the caller's name-value pairs,
 * then hands the reply's "response" member to a ResponseCallback. The constructor does this
 * through the asynchronous HttpBaseCommand. The static execute does the same through the blocking
 * HttpCommand, so it returns only after the callbacks have run. A failed request, or a reply
 * without "response", makes GameClient switch its HTTP server. The one exception is a status of
 * zero or below arriving while no network is connected.
 */
package app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.user.UserSession;

import com.lorlemex.loto.app.ApplicationWrapper;

import org.json.simple.JSONObject;

import java.util.Arrays;

import net.garrobex.GameClient;

public class ApiCaller<T> {
    private String tag = getClass().getSimpleName();

    public enum Method {GET, POST}

    public ApiCaller(String url, final ResponseCallback<T> callback, final Method httpMethod, String... params) {
        HttpBaseCommand command = new HttpBaseCommand(url) {
            @Override
            public void onFailure(int status, JSONObject response) {
                super.onFailure(status, response);
                // A positive status means the server answered with an error code. Zero or less
                // switches servers only when a network is connected, so an offline device keeps
                // its current server.
                if (status > 0) {
                    GameClient.getInstance().switchHttpServer();
                }
                else {
                    if (isNetworkAvailable()) {
                        GameClient.getInstance().switchHttpServer();
                    }
                }
                // Anything the callback throws is caught and dropped, including a
                // NullPointerException when no callback was given.
                try {
                    callback.onFailure(status);
                } catch (Exception e) {
                }
            }

            @Override
            public void onSuccess(int status, JSONObject response) {
                super.onSuccess(status, response);
                // A body that parsed to null makes this get throw. The cast to T is unchecked, so
                // a wrong payload type throws only inside the callback. Either exception is caught
                // by HttpBaseCommand and turned into onFailure with a null body.
                Object result = response.get("response");
                Log.i(tag, "onOk " + status + " " + response);
                if (null != result) {
                    if (null != callback) {
                        callback.onSuccess((T) result);
                    }
                } else {
                    // A successful reply without "response" is handled as a failure: the server is
                    // switched and onFailure receives the success status.
                    GameClient.getInstance().switchHttpServer();
                    callback.onFailure(status);
                }
            }
        };
        switch (httpMethod) {
            case GET:
                // The token pair goes first, so params must keep alternating name and value;
                // buildParams drops a trailing unpaired element.
                command.get(prependArgs(params, "token", UserSession.readToken()));
                break;
            case POST:
                command.post(prependArgs(params, "token", UserSession.readToken()));
                break;
        }
    }

    private static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ApplicationWrapper.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds a new array of length n + 2 holding prefix1, prefix2, then the original elements;
     * Arrays.copyOf keeps the runtime component type. The overlapping arraycopy shifts the
     * elements right by two, as if through a temporary copy. For example, {"a","1"} with
     * "token","t" gives {"token","t","a","1"}.
     */
    static <T> T[] prependArgs(T[] array, T prefix1, T prefix2) {
        final int n = array.length;
        T[] res = Arrays.copyOf(array, n + 2);
        System.arraycopy(res, 0, res, 2, n);
        res[0] = prefix1;
        res[1] = prefix2;
        return res;
    }

    public interface ResponseCallback<T> {
        void onSuccess(final T response);

        void onFailure(final int status);
    }

    public interface ParseCallback<T, S> {
        void handleResult(final T response);

        void handleSource(final S source);
    }

    /**
     * Raw-typed counterpart of the constructor that blocks until the callbacks finish. It logs
     * under the fixed tag "HttpBaseCommand" and passes the result on as Object.
     */
    public static void execute(String url, final ResponseCallback callback, final Method httpMethod, String... params) {
        HttpCommand command = new HttpCommand(url) {
            @Override
            public void onFailure(int status, JSONObject response) {
                super.onFailure(status, response);
                if (status > 0) {
                    GameClient.getInstance().switchHttpServer();
                } else {
                    if (isNetworkAvailable()) {
                        GameClient.getInstance().switchHttpServer();
                    }
                }
                try {
                    callback.onFailure(status);
                } catch (Exception e) {
                }
            }

            @Override
            public void onSuccess(int status, JSONObject response) {
                super.onSuccess(status, response);
                Object result = response.get("response");
                Log.i("HttpBaseCommand", "onOk " + status + " " + response);
                if (null != result) {
                    if (null != callback) {
                        callback.onSuccess(result);
                    }
                } else {
                    GameClient.getInstance().switchHttpServer();
                    callback.onFailure(status);
                }
            }
        };
        switch (httpMethod) {
            case GET:
                command.get(prependArgs(params, "token", UserSession.readToken()));
                break;
            case POST:
                command.post(prependArgs(params, "token", UserSession.readToken()));
                break;
        }
    }
}
