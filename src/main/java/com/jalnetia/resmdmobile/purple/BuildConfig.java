package com.jalnetia.resmdmobile.purple;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
