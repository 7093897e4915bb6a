package com.elnoren.nikooga;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
