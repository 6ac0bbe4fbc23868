/*
 * Exposes one static debug flag, false until setDebug changes it; every instance reports the same
 * value through isDispDebug.
 */
package com.calvotor.sgn.dev.plugin.pref;

import com.calvotor.sgn.dev.plugin.debug.DebugLogDefinitionInterface;

public class DebugLogDefinition implements DebugLogDefinitionInterface {

    public static void setDebug(boolean isdebug) {
        s_isdebug = isdebug;
    }
    public static boolean s_isdebug = false;
    @Override
    public boolean isDispDebug() {
        return s_isdebug;
    }
}
