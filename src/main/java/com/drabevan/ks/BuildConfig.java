package com.drabevan.ks;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
