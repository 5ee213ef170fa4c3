/*
 * Keeps two lists of server addresses in static state, one for WebSocket and one for HTTP, each
 * with a current index, and saves the lists and indices in DeviceSettings. init must run first: it
 * loads the saved lists and picks indices, or fetches new lists when either saved list is empty.
 * Every other method reads the static fields that init sets. obtainServersList refills the lists
 * pairwise and asynchronously, then posts ServersListAcquired on the default EventBus if at least
 * one server arrived; setNewServersLists replaces the lists directly. getNextWsUri and
 * gotoNextHttpUri rotate through the lists, and storeCurrentGameAddress records which WebSocket
 * server a room uses.
 */
package com.lorlemex.loto.net.util;

import android.util.Log;

import com.lorlemex.loto.BuildConfig;
import com.lorlemex.loto.R;
import com.lorlemex.net.http.HttpBaseCommand;
import com.lorlemex.net.http.commands.ServersList;
import com.lorlemex.ui.UIToastCallback;
import com.lorlemex.util.beans.BaseGameBean;
import settings.DeviceSettings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Random;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Выбор сервера: если текущей игры нет --- берём случайный сервер, если игра есть --- сервер этой игры.
 * Это полезно, если мы из игры вылетели и следует вернуть на тот же самый сервер.
 */
public class ServerChooseUtil {

    /**
     * Settings store for all persistence; it stays null until init, so methods that write to it
     * throw if called earlier.
     */
    static DeviceSettings manager = null;
    static UIToastCallback toastHandlerCallback;
    static BaseGameBean gameBean;

    /**
     * Replaced as whole lists rather than edited in place, except while a fetch appends to the
     * fresh lists it created.
     */
    static ArrayList<String> WsUrls;
    static ArrayList<String> HttpUrls;
    /**
     * Positions in WsUrls and HttpUrls, saved under net:currentIndexWs and net:currentIndexHttp.
     */
    private static int currentIndexWs;
    private static int currentIndexHttp;

    public static void init(DeviceSettings manager, UIToastCallback toastHandlerCallback, BaseGameBean game){
        ServerChooseUtil.gameBean = game;
        ServerChooseUtil.toastHandlerCallback = toastHandlerCallback;
        ServerChooseUtil.manager = manager;

        currentIndexWs = manager.getInt("net:currentIndexWs");
        currentIndexHttp = manager.getInt("net:currentIndexHttp");

        WsUrls = new ArrayList<>();
        HttpUrls = new ArrayList<>();

        WsUrls = manager.getStringArray("net:WsUrls");
        HttpUrls = manager.getStringArray("net:HttpUrls");

        // Есть ли списки, если нет то качаем
        if (WsUrls.size() == 0 || HttpUrls.size() == 0) {
            // On the fetch path the saved indices stay in use until the asynchronous reply picks
            // new ones.
            obtainServersList();
        } else {
            Random random = new Random();

            for(int c = 0; c < WsUrls.size(); c++)
                Log.w("ServerChoose", c + " " + WsUrls.get(c));

            Log.w("ServerChoose", "gameBean.getCurrentGameId()  " + gameBean.getCurrentGameId());

            if(gameBean.getCurrentGameId() == 0) {
                // Нет игры, рандомим списки
                currentIndexHttp = random.nextInt(HttpUrls.size());
                currentIndexWs = random.nextInt(WsUrls.size());
            } else {
                // есть игра, берём данные игры.
                currentIndexWs = WsUrls.indexOf(manager.getString("room:srv"));
                currentIndexHttp = currentIndexWs;

                // indexOf gives -1 when the saved server is no longer listed, and the WebSocket
                // index may exceed a shorter HTTP list; either case falls back to a random index.
                if (currentIndexHttp < 0 || currentIndexHttp > HttpUrls.size() - 1)
                    currentIndexHttp = random.nextInt(HttpUrls.size());

                if (currentIndexWs < 0 || currentIndexWs > WsUrls.size() - 1)
                    currentIndexWs = random.nextInt(WsUrls.size());
            }
        }

    }

    /**
     * Moves to the next WebSocket server and wraps to 0 past the end (with 3 servers, index 2
     * becomes 0), saves the index, and returns via getCurrentWsUri, so an empty list yields null
     * and starts a refetch.
     */
    public static String getNextWsUri() {
        currentIndexWs++;

        if (currentIndexWs > WsUrls.size() - 1 || currentIndexWs < 0) currentIndexWs = 0;

        manager.putInt("net:currentIndexWs", currentIndexWs);

        return getCurrentWsUri();
    }

    /**
     * Rotates the HTTP index the same way but returns nothing; callers read the new address
     * through getServerUrl.
     */
    public static void gotoNextHttpUri() {
        currentIndexHttp++;

        if (currentIndexHttp > HttpUrls.size() - 1 || currentIndexHttp < 0) currentIndexHttp = 0;

        manager.putInt("net:currentIndexHttp", currentIndexHttp);
    }

    public static String getCurrentWsUri() {
    	if (BuildConfig.BUILD_TYPE.equals("debug")) Log.e("DEBUG", BuildConfig.BUILD_TYPE);
        String uri = null;
        // Without lists, or with lists a fetch emptied, it warns the user, starts a refetch and
        // returns null.
        try {
            uri = WsUrls.get(currentIndexWs);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            toastHandlerCallback.handleMessage(R.string.cannot_get_servers_list);
            obtainServersList();
        }
        return uri;
    }

    /**
     * Starts with fresh empty lists, so until the reply arrives isReady is false, getCurrentWsUri
     * returns null and getServerUrl throws.
     */
    public static void obtainServersList() {

        HttpUrls = new ArrayList<>();
        WsUrls = new ArrayList<>();
        // Получаем список серверов.
        new ServersList(new HttpBaseCommand.AsyncResponse<JSONArray>() {

            @Override
            public void processFinish(JSONArray output) {

                // Each entry must be a JSON object with string ws and http fields; a non-object
                // entry fails the cast, and a missing http makes endsWith throw.
                for (Object anOutput : output) {

                    JSONObject jsonObject = (JSONObject) anOutput;
                    String ws = (String) jsonObject.get("ws");
                    String http = (String) jsonObject.get("http");

                    // strip last "/" from url
                    HttpUrls.add(http.endsWith("/") ? http.substring(0, http.length() - 1) : http);
                    WsUrls.add(ws);

                    // Сохраним
                    manager.putStringArray("net:WsUrls", WsUrls);
                    manager.putStringArray("net:HttpUrls", HttpUrls);
                }

                // An empty response fails like an unanswered one.
                if (WsUrls.isEmpty()) {
                    processError(0);
                    return;
                }
                // The two indices are drawn independently, so they usually differ; unlike init, no
                // current-game check happens here.
                currentIndexHttp = new Random().nextInt(HttpUrls.size());
                currentIndexWs = new Random().nextInt(WsUrls.size());

                manager.putInt("net:currentIndexWs", currentIndexWs);
                manager.putInt("net:currentIndexHttp", currentIndexHttp);

                // Tells listeners that getCurrentWsUri and getServerUrl can now return addresses.
                EventBus.getDefault().post(new ServersListAcquired());
            }

            @Override
            public void processError(int code) {
                toastHandlerCallback.handleMessage(R.string.cannot_get_servers_list);
            }
        });
    }

    /**
     * True once both lists hold an entry; it throws if neither init nor a fetch has set the lists
     * yet.
     */
    public static boolean isReady(){
        return WsUrls.size() > 0 && HttpUrls.size() > 0;
    }

    public static void setNewServersLists(ArrayList<String> ws,  ArrayList<String> http){
        // Empty new lists would leave no server: the lists there are stay.
        if (ws.isEmpty() || http.isEmpty()) {
            return;
        }
        // Current servers are read before the swap so the same ones can be kept if still listed;
        // without lists there are none to keep.
        String curWSServer = isReady() ? getCurrentWsUri() : null;
        String curHttpServer = isReady() ? getServerUrl() : null;

        manager.putStringArray("net:WsUrls", ws);

        // Trims the caller's http list in place, so the caller sees the changed entries too.
        for(int i = 0; i < http.size(); i++) {
            String server = http.get(i);
            http.set(i, server.endsWith("/") ? server.substring(0, server.length() - 1) : server); // strip last "/" from url
        }

        manager.putStringArray("net:HttpUrls", http);

        WsUrls = ws;
        HttpUrls = http;

        // Keeps the current server's new position, or picks a random one.
        currentIndexWs = WsUrls.indexOf(curWSServer) >= 0 ? WsUrls.indexOf(curWSServer) : new Random().nextInt(WsUrls.size());
        // With no previous server curHttpServer is null, and a list without null entries then
        // gives -1 and a random pick.
        currentIndexHttp = HttpUrls.indexOf(curHttpServer) >= 0 ? HttpUrls.indexOf(curHttpServer) : new Random().nextInt(HttpUrls.size());

        manager.putInt("net:currentIndexWs", currentIndexWs);
        manager.putInt("net:currentIndexHttp", currentIndexHttp);

    }

    /**
     * Base HTTP address that the command classes use; it throws when the index is outside the
     * current list.
     */
    public static String getServerUrl() {
        return HttpUrls.get(currentIndexHttp);
    }

    /**
     * Reads HttpUrls at the WebSocket index, which gives the HTTP address paired with the current
     * WebSocket server when both lists share order.
     */
    public static String getCurrentWsServerHttpUrl() {
        return HttpUrls.get(currentIndexWs);
    }

    /**
     * A positive room id saves the current WebSocket address so init can return to that server;
     * zero or a negative id clears both keys.
     */
    public static void storeCurrentGameAddress(long roomId) {
        if(roomId > 0) {
            manager.putString("room:srv", getCurrentWsUri());
            manager.putLong("room:id", roomId);
        } else {
            manager.putString("room:srv", null);
            manager.putLong("room:id", 0);
        }
    }

    /**
     * Empty event posted on the default EventBus after a fetch yields at least one server.
     */
    static public class ServersListAcquired {}
}
