package com.lorlemex.loto.net.websocket.commands;

import com.lorlemex.loto.app.ApplicationWrapper;

import org.json.simple.JSONObject;

/**
 * Отправка команды на сервер с асинхронной обработкой ответа
 */
public class WebsocketCommand {

    public WebsocketCommand(String cmdType, AsyncResponse delegate, Object... params) {
        JSONObject obj = new JSONObject();
        obj.put("cmd", cmdType);
        // Params are key/value pairs: ("id", 5, "name", "a") adds id=5 and name="a". An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i+=2) {
            obj.put(params[i], params[i+1]);
        }
        // Construction sends the command at once; the delegate gets either the reply or
        // processError(500).
        ApplicationWrapper.getInstance().getProtocol().ws.send(obj, delegate);
    }

    /**
     * callback, обрабатывающий ответы на асинхронные запросы к серверу
     */
    public interface AsyncResponse {
        void processFinish(JSONObject output);
        void processError(int errCode);
    }
}
