/*
 * Holds a package-visible name string, readable elsewhere only through getName.
 */
package com.lorlemex.loto.events;

public class ProfileChange {
    String name;

    public ProfileChange(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }
}
