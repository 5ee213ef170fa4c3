/*
 * Keeps conversations in memory, indexed both by id and by cid, and passes incoming messages on to
 * the game client's listeners. A message is appended only when a conversation with its cid was
 * indexed earlier and has a message list; either way the INCOMING_EVENT notification goes out.
 * Messages from NPCs also set a stored per-user flag that callers can test and clear.
 */
package app.user;

import android.util.Log;

import com.lorlemex.loto.util.beans.internal.ConversationMessage;

import java.util.HashMap;

import net.garrobex.GameClient;

import model.Conversation;

public class ConversationCache {

    static {
        // an instance is created on class load and not kept
        new ConversationCache();
    }

    private static String TAG = "ConversationsManager";
    /**
     * Both maps share the same Conversation objects and are filled only by indexConversation; a
     * repeated id or cid replaces the earlier entry in that map.
     */
    private static HashMap<Long, Conversation> conversationsById = new HashMap<Long, Conversation>();
    private static HashMap<Long, Conversation> conversationsByCid = new HashMap<Long, Conversation>();
    public static String INCOMING_EVENT = "push:incoming_msg";

    public static void addMessage(ConversationMessage msg) {
        Conversation conv = findByCid(msg.cid);
        Log.i(TAG, "addMessage : content=" + msg.content + " cid=" + msg.cid + " conversation is null=" + (conv == null));
        if (conv != null && conv.messages != null) {
            conv.addMessage(msg);
            indexConversation(conv);
        }
        GameClient.getInstance().notifyListeners(INCOMING_EVENT, msg);
    }

    public static void addNpcMessage(ConversationMessage message) {
        addMessage(message);
        // The flag key uses the message's uid, so isNpcFlagged and clearNpcFlag find it only when
        // given that same id.
        UserSession.writeBoolean("npcm_" + message.uid, true);
    }

    public static void clearNpcFlag(Long npcId) {
        UserSession.removeKey("npcm_" + npcId);
    }

    public static Conversation findByCid(long cid) {
        return conversationsByCid.get(cid);
    }

    public static Conversation findById(long id) {
        return conversationsById.get(id);
    }

    public static boolean isNpcFlagged(Long npcId) {
        return UserSession.readBoolean("npcm_" + npcId);
    }

    public static void indexConversation(Conversation conv) {
        conversationsById.put(conv.id, conv);
        conversationsByCid.put(conv.cid, conv);
    }
}
