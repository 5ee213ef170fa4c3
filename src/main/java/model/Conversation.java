package model;

import com.lorlemex.loto.util.beans.internal.ConversationMessage;

import java.util.ArrayList;

/**
 * A private conversation with one user; id and cid both hold the server's conversation id.
 */
public class Conversation {
    public long id;
    public long cid;
    public long targetUserId;
    public ArrayList<ConversationMessage> messages;

    public Conversation(long cid, long targetUserId, ArrayList<ConversationMessage> messages) {
        // id and cid always start equal.
        this.id = cid;
        this.cid = cid;
        this.targetUserId = targetUserId;
        // The list is kept as given, so adding and clearing change the caller's list too; it must
        // not be null.
        this.messages = messages;
    }

    public void addMessage(ConversationMessage message) {
        messages.add(message);
    }

    public void clearMessages() {
        messages.clear();
    }
}
