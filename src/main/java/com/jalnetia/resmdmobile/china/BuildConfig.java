package com.jalnetia.resmdmobile.china;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
