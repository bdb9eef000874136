package com.quarorex.nfctest;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.2.3";
    public static final int VERSION_CODE = 23;
}
