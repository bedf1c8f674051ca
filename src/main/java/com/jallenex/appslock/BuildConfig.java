package com.jallenex.appslock;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
