package app.http;

import static org.junit.Assert.assertEquals;
import static standin.StandIn.waitFor;


import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
            public void onSuccess(int key, JSONObject response) {
                reply[0] = response;
            }
        }.get("token", "t");
        new HttpBaseCommand(server.httpUrl() + "/api/no_such_path") {
            @Override
            public void onFailure(int key, JSONObject response) {
                failedStatus[0] = key;
                failure[0] = response;
            }
        }.post("token", "t");
        waitFor(() -> reply[0] != null && failedStatus[0] != 0);

        JSONObject first = (JSONObject) ((JSONArray) reply[0].get("response")).get(0);
        assertEquals(server.wsUrl(), first.get("ws"));
        assertEquals(404, failedStatus[0]);
        assertEquals("not_found", failure[0].get("err"));
    }
}
