/*
 * Stand-in for the phone: starts MainActivity under Robolectric as a user would open the app,
 * with the e-paper tag and the servers standing by, then follows the steps in -Dtaps (comma
 * separated): a visible text to click, hint=value to fill a field, "nfc" to hold the phone to the
 * tag. Files named in -Dpick answer the system picker in turn. It prints the screen's texts and
 * writes target/screen.png after the last step.
 */
package com.quarorex.nfctest.standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.nfc.NfcAdapter;

import com.quarorex.nfctest.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /** What a phone gives the app before it starts: the tag in range, the servers, permissions granted. */
    public static EpaperTag phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        VendorServer.start();
        return EpaperTag.install(app);
    }

    @Test
    public void start() throws Exception {
        EpaperTag tag = phone();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle();
        ArrayDeque<String> picks = new ArrayDeque<>();
        for (String pick : System.getProperty("pick", "").split(",")) if (!pick.isEmpty()) picks.add(pick);
        for (String step : System.getProperty("taps", "").split(",")) {
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            if (step.equals("nfc")) {
                tag.tap(NfcAdapter.getDefaultAdapter(activity));
                Screen.settle();
                tag.leave();
            } else {
                Screen.step(activity, step);
            }
            while (!picks.isEmpty() && Screen.pick(activity, new File(picks.peek()))) picks.remove();
        }
        System.out.println("---- screen ----\n" + Screen.text(activity) + "----------------");
        Screen.photograph(activity, new File("target/screen.png"));
        System.out.println("screen: target/screen.png" + (tag.picture != null ? ", tag picture: target/tag-image.png" : "")
                + (tag.applied.isEmpty() ? "" : ", tag applied " + Arrays.toString(tag.applied.toArray())));
    }
}
