/*
 * Checks the JSON HTTP clients against the GameServer that StandIn gives. A successful reply must
 * be parsed, and an error status must keep its parsed body. A page that is not JSON must be
 * reported as a failure by ApiCaller, ApiCaller.execute and the older
 * com.lorlemex.net.http.HttpBaseCommand. Callbacks write into one-element arrays because anonymous
 * classes capture only effectively final locals, and waitFor polls until every slot is set.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static standin.StandIn.waitFor;


import com.lorlemex.loto.net.websocket.LotoGameConnector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.garrobex.GameClient;
import standin.GameServer;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpBaseCommandTest {

    /** The reply's body is parsed to JSON for onSuccess; an error status reaches onFailure with it. */
    @Test
    public void parsesTheReplyAndReportsAFailure() throws Exception {
        GameServer server = StandIn.server();
        JSONObject[] reply = new JSONObject[1];
        JSONObject[] failure = new JSONObject[1];
        int[] failedStatus = {0};

        new HttpBaseCommand(server.httpUrl() + "/public/servers/") {
            @Override
            public void onSuccess(int status, JSONObject response) {
                reply[0] = response;
            }
        }.get("token", "t");
        new HttpBaseCommand(server.httpUrl() + "/api/no_such_path") {
            @Override
            public void onFailure(int status, JSONObject response) {
                failedStatus[0] = status;
                failure[0] = response;
            }
        }.post("token", "t");
        // Both requests run at once, and a slot still at 0 or null means its callback has not
        // fired yet. Asserting only after both are set keeps the assertions from reading unset
        // values.
        waitFor(() -> reply[0] != null && failedStatus[0] != 0);

        // onSuccess gets the server's JSON array under the response key, so the first server entry
        // is read from there, and its ws must equal the server's own ws address.
        JSONObject first = (JSONObject) ((JSONArray) reply[0].get("response")).get(0);
        assertEquals(server.wsUrl(), first.get("ws"));
        assertEquals(404, failedStatus[0]);
        assertEquals("not_found", failure[0].get("err"));
    }

    /**
     * A reply that is no JSON object, such as a page, reaches the caller's failure callback, on each
     * HTTP client: ApiCaller's two and the older screens' command.
     */
    @Test
    public void aReplyThatIsNoJsonObjectIsAFailure() throws Exception {
        String page = "/about/en.html";
        int[] failedStatus = {0, 0, 0};
        // Points the app's server setting at the test server and reconnects so that GameClient
        // learns an HTTP origin. getHttpUrl stays null until then, hence the wait.
        StandIn.pointClientAt(RuntimeEnvironment.getApplication());
        GameClient client = GameClient.getInstance();
        client.reconnect();
        waitFor(() -> client.getHttpUrl() != null);

        // The request is never run explicitly, so constructing the ApiCaller must be what sends
        // it.
        new ApiCaller<Object>(client.getHttpUrl() + page, failureInto(failedStatus, 0), ApiCaller.Method.GET);
        ApiCaller.execute(client.getHttpUrl() + page, failureInto(failedStatus, 1), ApiCaller.Method.GET);
        new com.lorlemex.net.http.HttpBaseCommand<Object>(LotoGameConnector.getDefault().getServerHttpOrigin() + page,
                new com.lorlemex.net.http.HttpBaseCommand.AsyncResponse<Object>() {
                    @Override
                    public void processFinish(Object response) {
                    }

                    @Override
                    public void processError(int code) {
                        failedStatus[2] = code;
                    }
                }, com.lorlemex.net.http.HttpBaseCommand.RequestType.GET);
        waitFor(() -> failedStatus[0] != 0 && failedStatus[1] != 0 && failedStatus[2] != 0);

        // The page is served with 200, so a failure carrying 200 shows that the rejection comes
        // from the body not being a JSON object, not from the status.
        assertEquals(200, failedStatus[0]);
        assertEquals(200, failedStatus[1]);
        assertEquals(200, failedStatus[2]);
    }

    /** A callback that keeps the status of its failure at that slot. */
    private static ApiCaller.ResponseCallback<Object> failureInto(int[] failedStatus, int slot) {
        return new ApiCaller.ResponseCallback<Object>() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onFailure(int status) {
                failedStatus[slot] = status;
            }
        };
    }
}
