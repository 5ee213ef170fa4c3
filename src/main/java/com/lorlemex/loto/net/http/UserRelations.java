/*
 * Fetches, removes and adds user relations through server endpoints. The fetched list is kept in
 * BeanStoreManager, and a static isDirty flag tells list whether that stored copy can be served
 * without a request. Each successful get or remove stores the returned array and clears the flag,
 * while add sets the flag again and starts a refresh. Callers receive the stored list, not the raw
 * response. Request errors pass straight to the delegate's processError, except in refreshList,
 * which has no caller to tell.
 */
package com.lorlemex.loto.net.http;

import android.util.Log;

import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.net.http.HttpBaseCommand;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UserRelations {

    /**
     * Starts true so the first list call always asks the server. The flag is static, so it is
     * shared by every caller in the process.
     */
    private static boolean isDirty = true;

    /**
     * When reload is false and the flag is clear, the delegate is answered at once from the store.
     * Otherwise it is answered from the request's callback.
     */
    public static void list(boolean reload, final HttpBaseCommand.AsyncResponse<ArrayList> delegate) {

        if (isDirty || reload) {
            new HttpBaseCommand<JSONArray>(LotoGameConnector.getDefault().getServerHttpOrigin() + "/api/userrelations/get",
                new HttpBaseCommand.AsyncResponse<JSONArray>() {

                    @Override
                    public void processFinish(JSONArray output) {
                        BeanStoreManager.putUserRelations(output);
                        // Cleared only after the store is updated, so a later list call reads the
                        // new data.
                        isDirty = false;
                        delegate.processFinish(BeanStoreManager.getUserRelations());
                    }

                    @Override
                    public void processError(int retCode) {
                        delegate.processError(retCode);
                    }

                }, HttpBaseCommand.RequestType.POST);
        } else {
            delegate.processFinish(BeanStoreManager.getUserRelations());
        }
    }

    /**
     * The response array replaces the stored list, as in list, and the flag is cleared.
     */
    public static void remove(long target, final HttpBaseCommand.AsyncResponse<ArrayList> delegate) {
        new HttpBaseCommand<JSONArray>(LotoGameConnector.getDefault().getServerHttpOrigin() + "/api/userrelations/remove",
            new HttpBaseCommand.AsyncResponse<JSONArray>() {

                @Override
                public void processFinish(JSONArray output) {
                    BeanStoreManager.putUserRelations(output);
                    isDirty = false;
                    delegate.processFinish(BeanStoreManager.getUserRelations());
                }

                @Override
                public void processError(int retCode) {
                    delegate.processError(retCode);
                }


            }, HttpBaseCommand.RequestType.POST, "target", "" + target);
    }

    /**
     * Reports a result code rather than the list: the code field of the first response object, or
     * 2 when that field is absent.
     */
    public static void add(final long id, final HttpBaseCommand.AsyncResponse<Integer> delegate) {
        new HttpBaseCommand<JSONArray>(LotoGameConnector.getDefault().getServerHttpOrigin() + "/api/friends/add",
            new HttpBaseCommand.AsyncResponse<JSONArray>() {

                @Override
                public void processFinish(JSONArray output) {
                    Log.i("UserRelations.add", output.toJSONString());
                    Object code =((JSONObject)output.get(0)).get("code");
                    if ( code == null ) {
                        delegate.processFinish(2);
                    } else {
                        // json-simple parses whole numbers as Long, so the value is unboxed as
                        // long and then narrowed to int. A fractional code would throw
                        // ClassCastException.
                        int codeI = (int)((long)code);
                        delegate.processFinish(codeI);
                    }
                    // The cache is marked stale before refreshing, so a list call made while the
                    // refresh is pending still goes to the server.
                    isDirty = true;
                    refreshList();
                }

                @Override
                public void processError(int retCode) {
                    delegate.processError(retCode);
                }

            }, HttpBaseCommand.RequestType.POST, "id", "" + id);
    }

    /**
     * Reloads the stored list with no delegate. Errors are ignored, which leaves isDirty
     * unchanged, so the next list call retries.
     */
    public static void refreshList(){
         new HttpBaseCommand<JSONArray>(LotoGameConnector.getDefault().getServerHttpOrigin() + "/api/userrelations/get",
                new HttpBaseCommand.AsyncResponse<JSONArray>() {

                    @Override
                    public void processFinish(JSONArray output) {
                        BeanStoreManager.putUserRelations(output);
                        isDirty = false;
                    }

                    @Override
                    public void processError(int retCode) {
                    }

                }, HttpBaseCommand.RequestType.POST);
    }

}
