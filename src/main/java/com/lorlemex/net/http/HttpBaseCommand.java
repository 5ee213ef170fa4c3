/*
 * Sends one HTTP request as soon as the argument constructor runs. The arguments are prefixed with
 * the auth token pair, and the reply is routed through an HttpCallbackClient subclass to the
 * AsyncResponse delegate. A failure, or a success reply without a response field, makes the shared
 * connector move to its next HTTP server origin before processError is called.
 */
package com.lorlemex.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.util.storage.BeanStoreManager;

import java.util.Arrays;

import org.json.simple.JSONObject;

public class HttpBaseCommand<T> {
    private String TAG = getClass().getSimpleName();

    public enum RequestType {
        GET,
        POST
    }

    public HttpBaseCommand() {
    }


    public interface AsyncResponse<T> {
        void processFinish(T t);

        void processError(int code);
    }


    public HttpBaseCommand(String url, final AsyncResponse delegate, RequestType requestType, String... requestArgs) {


        HttpCallbackClient callbackClient = new HttpCallbackClient(url) {
            @Override
            public void onFail(int statusCode, JSONObject data) {
                // A status above 0 means the server answered, so the origin is always switched. A
                // status of 0 or less means no HTTP reply arrived, and the origin is switched then
                // only while the device reports a connected network.
                super.onFail(statusCode, data);
                // Indicate to caller that there is a failure
                if (statusCode > 0) {
                    //Indicate to connector to switch http server origin
                    LotoGameConnector.getDefault().gotoNextHttpServerOrigin();
                } else if (isNetworkAvailable()) {
                    LotoGameConnector.getDefault().gotoNextHttpServerOrigin();
                }
                // Any exception from the delegate call is caught and ignored.
                try {
                    delegate.processError(statusCode);
                } catch (Exception e) {
                }
            }


            @Override
            public void onOk(int statusCode, JSONObject data) {
                // An exception thrown anywhere in this method, including by the delegate, is
                // caught by the handler's onSuccess and turned into onFail, which switches origin
                // and calls processError.
                super.onOk(statusCode, data);
                // Take data from received JSON, propagating it to caller
                Object object = data.get("response");
                Log.i(TAG, "onOk " + statusCode + " " + data);
                if (object != null) {
                    if (delegate != null) {
                        delegate.processFinish(object);
                    }
                } else {
                    LotoGameConnector.getDefault().gotoNextHttpServerOrigin() ;
                    delegate.processError(statusCode);
                }
            }

        };

        switch (requestType) {
            case GET: {
                // With args {id, 5} the request is sent with token set to the stored auth token,
                // then id set to 5.
                callbackClient.get(prepend(requestArgs, "token", BeanStoreManager.getAuthToken()));
            }
            break;
            case POST:
                callbackClient.post(prepend(requestArgs, "token", BeanStoreManager.getAuthToken()));
                break;
        }


    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ApplicationWrapper.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Creates a new array with the specified components appended.
     *
     * @param elements the original elements
     * @param lastElement  to append from caller
     */
    static <T> T[] append(T[] elements, T lastElement) {
        final int N = elements.length;
        T[] result = Arrays.copyOf(elements, N + 1);
        result[N] = lastElement;
        return result;
    }


    /**
     * Shifts the copy's first length slots right by two within the same array, which
     * System.arraycopy allows for overlapping ranges, then fills slots 0 and 1. For example, [a,
     * b] becomes [a, b, null, null], then [a, b, a, b], then [first, token, a, b].
     */
    static <T> T[] prepend(T[] elements, T firstElement, T token) {
        int length = elements.length;
        T[] result = Arrays.copyOf(elements, length + 2);

        System.arraycopy(result, 0, result, (0 + 2), length);
        result[0] = firstElement;
        result[1] = token;

        return result;
    }

}
