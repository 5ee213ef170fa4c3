package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * One stand-in server for the whole test run, and the client's own setting pointed at it: the
 * cached server lists in the default SharedPreferences, and the server directory's address.
 */
public class StandIn {
    private static GameServer server;

    public static synchronized GameServer server() throws Exception {
        if (server == null) {
            server = GameServer.start();
        }
        return server;
    }

    /** Starts the server if needed and points the client's cached server lists at it. */
    public static GameServer pointClientAt(Context context) throws Exception {
        GameServer server = server();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("net:WsUrls", Collections.singleton(server.wsUrl()))
                .putStringSet("net:HttpUrls", Collections.singleton(server.httpUrl()))
                .putString("net:currentWs", server.wsUrl())
                .putString("net:currentHttp", server.httpUrl())
                .putString("net:serversList", server.httpUrl() + "/public/servers/")
                .commit();
        return server;
    }

    /** Runs the main looper while the socket and HTTP threads work, until done or 10 s pass. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
