package com.ralnoto.gasviewer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
