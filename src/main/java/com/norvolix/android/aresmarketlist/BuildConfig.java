package com.norvolix.android.aresmarketlist;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
