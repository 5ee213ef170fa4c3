/*
 * Carries a user's id, name and avatar plus a picked flag. It is built either from raw fields or
 * by copying those three fields from an existing BaseUserProfile.
 */
package com.lorlemex.loto.util.beans.internal;

import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

public class PickProfile extends BaseUserProfile{

    public boolean picked;

    public PickProfile(Long id, String name, String avatar, boolean picked) {
        super(id, name, avatar);
        this.picked = picked;
    }

    public PickProfile(BaseUserProfile user, boolean picked){
        super(user.id, user.name, user.avatar);
        this.picked = picked;
    }
}
