package com.jalnetia.resmdmobile.usa;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
