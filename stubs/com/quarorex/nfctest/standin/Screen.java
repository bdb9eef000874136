/*
 * Stand-in for the user's hand and eyes on the phone: finds views by their visible text or hint,
 * clicks and fills them, answers the system picker with a file, lets the main looper and the
 * app's background work settle, and reads or photographs the screen. Used by the launcher and
 * the tests alike.
 */
package com.quarorex.nfctest.standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Screen {
    private Screen() {}

    /** Runs the main looper and waits until the app's worker threads are idle. */
    public static void settle() throws InterruptedException {
        for (int quiet = 0, round = 0; quiet < 12 && round < 1500; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    private static boolean busy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (!entry.getKey().getName().startsWith("pool-")) continue;
            boolean waiting = false;
            for (StackTraceElement frame : entry.getValue()) waiting |= frame.getMethodName().equals("getTask");
            if (!waiting) return true;
        }
        return false;
    }

    public static List<TextView> views(Activity activity) {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView view : views(activity))
            if (view.getText().length() > 0) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /** One step: "hint=value" fills an edit field, anything else clicks the view showing that text. */
    public static void step(Activity activity, String step) throws InterruptedException {
        int sep = step.indexOf('=');
        for (TextView view : views(activity)) {
            if (sep > 0 && view instanceof EditText && step.substring(0, sep).equals(String.valueOf(view.getHint()))) {
                view.setText(step.substring(sep + 1));
                settle();
                return;
            }
        }
        // An exact text wins over a text that only begins with the step, e.g. the tab "NFC" over "NFC 传图".
        for (boolean exact : new boolean[]{true, false})
            for (TextView view : views(activity)) {
                String shown = view.getText().toString();
                if (sep < 0 && view.isClickable() && view.isEnabled() && !(view instanceof EditText)
                        && (exact ? shown.equals(step) : shown.startsWith(step))) {
                    view.performClick();
                    settle();
                    return;
                }
            }
        throw new AssertionError("nothing on screen shows \"" + step + "\":\n" + text(activity));
    }

    /** Answers a picker the app opened with the given file, as the user choosing it would. */
    public static boolean pick(Activity activity, File file) throws InterruptedException {
        Intent asked = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                : shadowOf(activity).getNextStartedActivityForResult().intent;
        if (asked == null) return false;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        return true;
    }

    public static void photograph(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
