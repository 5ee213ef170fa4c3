/*
 * Carries a raw Class reference in the public field fragmentClass.
 */
package com.lorlemex.loto.events.ui;

public class FragmentSwitch {
    public Class fragmentClass;

    public FragmentSwitch(Class fragmentClass) {
        this.fragmentClass = fragmentClass;
    }
}
