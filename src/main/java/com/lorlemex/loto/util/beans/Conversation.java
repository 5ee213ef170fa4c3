/*
 * Serializable conversation holding its own id, a user id and an optional list of messages.
 */
package com.lorlemex.loto.util.beans;

import java.io.Serializable;
import java.util.ArrayList;

public class Conversation implements Serializable {
    public long id;
    public long uid;

    /**
     * Stays null unless the three-argument constructor is used or the field is assigned later.
     */
    public ArrayList<ConversationMessage> messages;

    public Conversation(){}
    /**
     * The cid argument is stored as this conversation's id.
     */
    public Conversation(long cid, long uid){
        this.id = cid;
        this.uid = uid;
    }
    public Conversation(long cid, long uid, ArrayList<ConversationMessage> messages){
        this.id = cid;
        this.uid = uid;
        this.messages = messages;
    }
}
