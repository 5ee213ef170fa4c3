/*
 * Data holder for one chat message: id, name and content.
 */
package com.lorlemex.loto.util.beans;

public class ChatMessage {
    public long id;
    public String name;
    public String content;
}
