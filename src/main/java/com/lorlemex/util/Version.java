/*
 * Hard-coded app version name and numeric version code.
 */
package com.lorlemex.util;

public class Version {
    public static String get(){
        return "2.8.4";
    }

    public static int code(){
        return 113;
    }
}
