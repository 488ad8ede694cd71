package com.selvara.datumwebview;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
