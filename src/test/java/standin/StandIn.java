package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import app.user.UserSession;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import net.garrobex.GameClient;
import util.TimerHelper;

/**
 * One stand-in server for the whole test run, and the client's own setting pointed at it: the
 * cached server lists and the server directory's origin in the default SharedPreferences.
 */
public class StandIn {
    /**
     * One per test run: started on first use and never stopped here.
     */
    private static GameServer server;

    public static synchronized GameServer server() throws Exception {
        if (server == null) {
            server = GameServer.start();
        }
        return server;
    }

    /**
     * Starts the server if needed and points the client's cached server lists at it, in what is a new
     * process for the app: the clients of the test before (GameClient, the older LotoGameConnector)
     * stop for good and the session's cached profile goes, as in a process that starts anew.
     */
    public static GameServer pointClientAt(Context context) throws Exception {
        GameServer server = server();
        GameClient old = GameClient.peekInstance();
        if (old != null) {
            // Reconnection is turned off and its timer cancelled before disconnecting, so the
            // close cannot start a reconnect.
            field(GameClient.class, "reconnectAllowed").set(old, false);
            ((TimerHelper) field(GameClient.class, "reconnectTimer").get(old)).cancel();
            old.disconnect();
        }
        GameClient.resetInstance();
        LotoGameConnector connector = (LotoGameConnector) field(LotoGameConnector.class, "defaultConnector").get(null);
        if (connector != null) {
            field(LotoGameConnector.class, "needReconnect").set(connector, false);
            ((TimerHelper) field(LotoGameConnector.class, "reconnectTimer").get(connector)).cancel();
            Timer alive = (Timer) field(LotoGameConnector.class, "aliveTimer").get(connector);
            // aliveTimer may be null; reconnectTimer is assumed set.
            if (alive != null) {
                alive.cancel();
            }
            connector.close();
        }
        // Cleared even when no connector existed, so nothing from the test before carries over.
        field(LotoGameConnector.class, "defaultConnector").set(null, null);
        field(LotoGameConnector.class, "WsUrls").set(null, null);
        field(LotoGameConnector.class, "HttpUrls").set(null, null);
        field(UserSession.class, "cachedProfile").set(null, null);
        // commit, not apply: the values are on disk and in memory before the app's startup reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("net:WsUrls", Collections.singleton(server.wsUrl()))
                .putStringSet("net:HttpUrls", Collections.singleton(server.httpUrl()))
                .putString("net:currentWs", server.wsUrl())
                .putString("net:currentHttp", server.httpUrl())
                .putString("net:serversOrigin", server.httpUrl())
                .commit();
        return server;
    }

    /**
     * A renamed field throws NoSuchFieldException, which fails the test's setup.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper while the socket and HTTP threads work, until done or 30 s pass. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Deadline 30,000 ms ahead; done is checked before each idle, so a condition already met
        // never waits.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets the socket and HTTP threads deliver between idles.
            Thread.sleep(20);
        }
    }
}
