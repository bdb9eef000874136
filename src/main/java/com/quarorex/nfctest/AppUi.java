/*
 * Builds the app's look in code: a theme choice kept in shared preferences decides whether dark
 * mode applies, and color() swaps the light palette constants for dark counterparts. surface()
 * turns a palette color into a rounded, optionally stroked background, which style() and
 * navigation() wrap in ripples for buttons made by button(). symbol() draws line icons on a
 * 24-unit grid, and LabelArt paints a tilted tag picture. Every helper calls dark() on each use,
 * so a view changes look only when it is styled again.
 */
package com.quarorex.nfctest;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

final class AppUi {
    /**
     * Light palette; color() maps each of these except BLUE to a dark variant, so BLUE stays the
     * same in both modes.
     */
    static final int APP = 0xfff3f6fb;
    static final int INK = 0xff142139;
    static final int MUTED = 0xff50617a;
    static final int BORDER = 0xffdce4ef;
    static final int BLUE = 0xff2056d6;   // primary action / selected navigation
    static final int TINT = 0xffe9f0ff;   // selected button / navigation background
    static final int WHITE = 0xffffffff;

    private AppUi() {}

    static int theme(Context context) {
        int value = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getInt("theme", 0);
        // Reads key "theme" from the private "appearance" preferences; a missing key or any value
        // outside 0..2 falls back to 0.
        return value >= 0 && value <= 2 ? value : 0;   // 0 跟随系统 1 浅色 2 深色
    }

    static boolean dark(Context context) {
        // Theme 2 forces dark; theme 0 follows the system night flag in the current configuration;
        // theme 1 is always light.
        int t = theme(context);
        return t == 2 || (t == 0 && (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    static int color(Context context, int light) {
        if (!dark(context)) return light;
        // Each check also accepts one extra literal, so two light inks share one dark ink; any
        // color not listed, such as BLUE, is returned unchanged.
        if (light == INK || light == 0xff1f2328) return 0xffedf3ff;
        if (light == MUTED || light == 0xff64748b) return 0xffb8c6d9;
        if (light == APP) return 0xff131b28;
        if (light == BORDER) return 0xff34445e;
        if (light == TINT) return 0xff25395c;
        if (light == WHITE) return 0xff202b3c;
        return light;
    }

    static int dp(Context context, float value) {
        // Rounds to whole pixels, e.g. 44 dp at density 2.75 gives 121 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable surface(Context context, int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(context, color));
        drawable.setCornerRadius(dp(context, radius));
        // A stroke color of 0 means no border; otherwise a 1 dp border goes through color() like
        // the fill.
        if (strokeColor != 0) drawable.setStroke(dp(context, 1), color(context, strokeColor));
        return drawable;
    }

    static Button button(Context context, String text, Runnable action) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(14);
        button.setGravity(Gravity.CENTER);
        // Both the TextView minimum and the View minimum are set so neither one can hold the
        // button below 44 dp.
        button.setMinHeight(dp(context, 44));
        button.setMinimumHeight(dp(context, 44));
        button.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6));
        // Removes the default press elevation animation so the flat drawable background is the
        // only press feedback.
        button.setStateListAnimator(null);
        // Applies the plain, unselected look; callers can call style() again later to make the
        // button primary or selected.
        style(button, false, false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    static void style(Button button, boolean primary, boolean selected) {
        Context context = button.getContext();
        // Primary wins over selected: primary gives BLUE fill and stroke, selected gives TINT with
        // a BLUE stroke, otherwise WHITE with a BORDER stroke, each remapped in dark mode by
        // surface().
        int fill = primary ? BLUE : selected ? TINT : WHITE;
        int stroke = primary ? BLUE : selected ? BLUE : BORDER;
        ColorStateList ripple = ColorStateList.valueOf(0x202056d6);
        // With a null mask the ripple is clipped to the rounded content drawable.
        RippleDrawable drawable = new RippleDrawable(ripple, surface(context, fill, 10, stroke), null);
        button.setBackground(drawable);
        // The disabled state is listed first because a ColorStateList uses the first matching
        // entry; the empty state set matches everything else.
        button.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{primary ? 0xffd9e4ff : 0xff899ab2,
                        primary ? WHITE : dark(context) ? 0xffb9d1ff : 0xff1746b7}));
        button.setSelected(selected);
    }

    static void navigation(Button button, String name, boolean selected) {
        Context context = button.getContext();
        // Selected items use a dark-mode blue or BLUE; unselected items use MUTED mapped by
        // color(), and the same ink colors both text and icon.
        int ink = selected ? (dark(context) ? 0xffa8c7ff : BLUE) : color(context, MUTED);
        RippleDrawable drawable = new RippleDrawable(
                ColorStateList.valueOf(0x202056d6),
                surface(context, selected ? TINT : WHITE, 12, 0), null);
        button.setBackground(drawable);
        button.setTextColor(ink);
        // The icon goes above the text; symbol() has already set bounds, which
        // setCompoundDrawables needs.
        button.setCompoundDrawables(null, symbol(context, name, ink, 19), null, null);
        button.setCompoundDrawablePadding(dp(context, 3));
        button.setSelected(selected);
    }

    static Drawable symbol(Context context, String name, int color, int size) {
        // Draws on a 24 by 24 unit grid scaled to its bounds, so the same coordinates work at any
        // size.
        Drawable drawable = new Drawable() {
            final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Takes x,y pairs and draws an open polyline; a shape is closed only when its last
            // point repeats its first, as in "notice".
            void line(Canvas canvas, float... values) {
                Path path = new Path();
                path.moveTo(values[0], values[1]);
                for (int index = 2; index < values.length; index += 2)
                    path.lineTo(values[index], values[index + 1]);
                canvas.drawPath(path, pen);
            }

            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                canvas.translate(getBounds().left, getBounds().top);
                canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
                // Paint settings are set again on every draw; every shape is stroked, never
                // filled.
                pen.setColor(color);
                pen.setStrokeWidth(1.7f);
                pen.setStrokeCap(Paint.Cap.ROUND);
                pen.setStrokeJoin(Paint.Join.ROUND);
                pen.setStyle(Paint.Style.STROKE);
                switch (name) {
                    case "home":
                        line(canvas, 3, 11, 12, 3, 21, 11, 19, 11, 19, 21, 14, 21, 14, 15, 10, 15,
                                10, 21, 5, 21, 5, 11);
                        break;
                    case "nfc":
                        canvas.drawRoundRect(3, 3, 21, 21, 4, 4, pen);
                        line(canvas, 8, 16, 8, 8, 16, 16, 16, 8);
                        break;
                    case "image":
                        canvas.drawRoundRect(3, 3, 21, 21, 3, 3, pen);
                        canvas.drawCircle(9, 9, 1.5f, pen);
                        line(canvas, 4, 18, 10, 13, 14, 16, 18, 11, 21, 15);
                        break;
                    case "update":
                        line(canvas, 12, 3, 12, 15, 7, 10);
                        line(canvas, 12, 15, 17, 10);
                        line(canvas, 4, 16, 4, 21, 20, 21, 20, 16);
                        break;
                    case "bluetooth": line(canvas, 6, 7, 18, 17, 12, 22, 12, 2, 18, 7, 6, 17); break;
                    case "notice":
                        line(canvas, 4, 9, 9, 9, 19, 5, 19, 18, 9, 14, 4, 14, 4, 9);
                        line(canvas, 7, 14, 9, 20, 12, 20, 10, 15);
                        break;
                    // Any unknown name, including a misspelt one, draws this fallback shape
                    // instead of failing.
                    default:
                        line(canvas, 4, 4, 12, 4, 21, 13, 13, 21, 4, 12, 4, 4);
                        canvas.drawCircle(8, 8, 1, pen);
                        break;
                }
                canvas.restore();
            }

            // Alpha and color filters are ignored, so the icon always draws in the color it was
            // created with.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
        int pixels = dp(context, size);
        // Square bounds of size dp; the draw code scales the grid to these bounds.
        drawable.setBounds(0, 0, pixels, pixels);
        return drawable;
    }

    static TextView label(Context context, String text, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        // WHITE passes through unmapped, so text meant to be white stays white in dark mode; every
        // other color goes through color().
        view.setTextColor(color == WHITE ? WHITE : color(context, color));
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /** A small price-tag illustration. */
    static final class LabelArt extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LabelArt(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        private void box(Canvas canvas, float l, float t, float r, float b, float radius, int color) {
            paint.setColor(color);
            canvas.drawRoundRect(l, t, r, b, radius, radius, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fits a 112 by 79 unit design box into the view while keeping its aspect ratio,
            // centered and tilted by 8 degrees.
            float scale = Math.min(getWidth() / 112f, getHeight() / 79f);
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(scale, scale);
            canvas.rotate(-8);
            // The boxes are layered back to front; each one paints over the last, so their order
            // sets the result.
            box(canvas, -45, -25, 46, 32, 6, 0xff829dc9);
            box(canvas, -48, -29, 43, 28, 7, 0xffe1e8f0);
            box(canvas, -43, -24, 38, 23, 3, 0xff8a97a1);
            box(canvas, -42, -23, 37, 22, 2, 0xfff4f3e8);
            paint.setColor(0xff252c2b);
            paint.setTypeface(Typeface.create("monospace", Typeface.BOLD));
            // Text sizes are in design units and grow with the scale above.
            paint.setTextSize(7);
            canvas.drawText("ACME", -36, -12, paint);
            paint.setTextSize(18);
            canvas.drawText("09:41", -36, 8, paint);
            box(canvas, -36, 14, 29, 16, 1, 0xffb83538);
            canvas.restore();
        }
    }
}
