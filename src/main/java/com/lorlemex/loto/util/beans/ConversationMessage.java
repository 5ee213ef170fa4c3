/*
 * Serializable message inside a conversation, linked to it by cid, with its own id, uid, userName,
 * dt and content text.
 */
package com.lorlemex.loto.util.beans;

import java.io.Serializable;

public class ConversationMessage implements Serializable {
    public long cid;
    public long id;
    public long uid;
    public String userName;
    public String dt;
    public String content;
}
