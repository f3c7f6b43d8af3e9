/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.weldevan.tickalook;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.weldevan.tickalook.permission.C2D_MESSAGE";
    }
}
