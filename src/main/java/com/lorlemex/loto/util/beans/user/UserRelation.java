/*
 * Holds a user's profile plus a relation state flag, initiator id and dt.
 */
package com.lorlemex.loto.util.beans.user;

import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

public class UserRelation extends BaseUserProfile {

    public boolean state;
    public long initiator;
    public long dt;

}
