package com.quarorex.nfctest;

public final class R {
    public static final class drawable {
        public static final int ic_nfc = 2130771968;
    }
}
