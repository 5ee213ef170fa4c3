/*
 * Stores a raw Class reference, readable outside the package via getScreenClass.
 */
package com.lorlemex.loto.events.ui;

public class ScreenSwitch {
    Class screenClass;
    public ScreenSwitch(Class cl){
        this.screenClass = cl;
    }

    public Class getScreenClass() {
        return screenClass;
    }
}
