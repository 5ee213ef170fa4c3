/*
 * Keeps chats in two static in-memory maps: conversations by id, and conversation id by partner
 * user id. addConversation fills both maps and the lookups read them. addMessage appends to a
 * known chat or else asks the connector for that chat's data, and in both cases announces the
 * message as an incoming push.
 */
package com.lorlemex.loto.util.storage;

import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.util.beans.Conversation;
import com.lorlemex.loto.util.beans.ConversationMessage;

import java.util.HashMap;

public class ConversationsManager {

    private static String LOG = "ConversationsManager";

    private static ConversationsManager instance = new ConversationsManager();

    private static HashMap<Long, Long> userConversationHashMap = new HashMap<Long, Long>();
    private static HashMap<Long, Conversation> conversationHashMap = new HashMap<Long, Conversation>();

    public static ConversationsManager getInstance() {
        return instance;
    }


    public static void addConversation(Conversation item) {
        conversationHashMap.put(item.id, item);
        // Adding a second conversation for the same uid points that user at the newer conversation
        // id.
        userConversationHashMap.put(item.uid, item.id);
    }


    public static Conversation getConversation(long id) {
        return conversationHashMap.containsKey(id) ? conversationHashMap.get(id) : null;
    }

    public static Conversation getConversationWithUser(long uid) {
        Conversation conversation;
        if (userConversationHashMap.containsKey(uid)) {
            long cid = userConversationHashMap.get(uid);
            conversation = conversationHashMap.get(cid);
        } else {
            // An unknown user gets a new Conversation with only uid set, and it is not put in
            // either map.
            conversation = new Conversation();
            conversation.uid = uid;
        }
        return conversation;
    }

    public static void addMessage(ConversationMessage item) {
        Conversation conversation = getConversation(item.cid);
        if (conversation != null && conversation.messages != null) {
            conversation.messages.add(item);
            conversationHashMap.put(conversation.id, conversation);
        } else {
            // The message itself is not kept here; it only triggers a request for the
            // conversation's data.
            LotoGameConnector.getDefault().requestConversationData(item.cid, item.uid);
        }
        LotoGameConnector.getDefault().handleObjectCommand("push:incoming_msg", item);
    }


}
