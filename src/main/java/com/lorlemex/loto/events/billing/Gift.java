/*
 * Serializable event describing a gift: the sender's id, name and avatar, an item count and an
 * item type code, all public and mutable.
 */
package com.lorlemex.loto.events.billing;

import java.io.Serializable;

public class Gift implements Serializable {


    public long srcId;
    public String srcName;
    public String srcAvatar;
    public long count;
    public int itemsType;

    public Gift(long srcId, String srcName, String srcAvatar, long count, int itemsType) {
        this.srcId = srcId;
        this.srcName = srcName;
        this.srcAvatar = srcAvatar;
        this.count = count;
        this.itemsType = itemsType;
    }

}
