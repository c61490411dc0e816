/*
 * Holds the custom push-message permission name as a string constant.
 */
package com.solnovel.no1l;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.solnovel.no1l.permission.JPUSH_MESSAGE";
    }
}
