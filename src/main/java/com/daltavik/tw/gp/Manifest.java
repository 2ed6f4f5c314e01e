/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.daltavik.tw.gp;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.daltavik.tw.gp.permission.C2D_MESSAGE";
    }
}
