package com.lanverio.hdcloudbuy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
