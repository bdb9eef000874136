package com.quarorex.nfctest;

import android.app.Activity;

import com.quarorex.nfctest.standin.EpaperTag;
import com.quarorex.nfctest.standin.Launcher;
import com.quarorex.nfctest.standin.Screen;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher does, with the stand-in tag and servers, and steps through it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    EpaperTag tag;
    Activity activity;

    void start(String... steps) throws Exception {
        tag = Launcher.phone();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle();
        tap(steps);
    }

    void tap(String... steps) throws Exception {
        for (String step : steps) Screen.step(activity, step);
    }

    void connect() throws Exception {
        tap("蓝牙", "扫描", "YMTX_");
    }

    String screen() {
        return Screen.text(activity);
    }

    @After
    public void forget() {
        if (MainActivity.link != null) MainActivity.link.close();
        MainActivity.link = null;
        MainActivity.status = null;
        MainActivity.profile = null;
        MainActivity.log = null;
        MainActivity.token = null;
        MainActivity.connection = "未连接";
        System.clearProperty("tag.model");
        System.clearProperty("tag.nfc");
    }
}
