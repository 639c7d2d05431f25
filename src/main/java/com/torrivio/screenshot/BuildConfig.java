package com.torrivio.screenshot;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
