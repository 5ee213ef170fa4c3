package com.lorlemex.net;

import com.lorlemex.ui.UIObjectErrCallback;

/**
 * Sends a complaint about a chat user; the callback gets the server's status.
 */
public interface ChatComplainsProtocol {
    /**
     * uid is the user complained about; the callback gets a status or an error string.
     */
    void sendChatComplaint(long uid, UIObjectErrCallback<String, String> callback);
}
