/*
 * Holds one custom permission name as a public string constant.
 */
package com.lorlemex.loto;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorlemex.loto.permission.C2D_MESSAGE";
    }
}
