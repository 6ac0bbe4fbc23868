/*
 * Holds one custom permission name as a compile-time constant.
 */
package com.calvotor.sgn.dev.pluginapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.sega.sgn.heaven.permission.C2D_MESSAGE";
    }
}
