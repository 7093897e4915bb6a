package com.elnoren.nikooga;

/**
 * Permission name constants, declared as string values.
 */
public final class Manifest {
    
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE = "com.elnoren.nikooga.permission.JPUSH_MESSAGE";
    }
}
