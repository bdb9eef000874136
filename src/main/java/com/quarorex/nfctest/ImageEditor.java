/*
 * Builds an image editor for a small e-paper panel: the user picks a picture, rotates, mirrors,
 * zooms and fits it, draws freehand or lays out text, and the result is reduced to the panel's few
 * colours. Each change goes through edit(), which snapshots the current State onto the undo stack,
 * applies the change, calls render() and refreshTools(), and then notifies the owner through the
 * changed callback. render() draws the source and ink layer onto a width×height bitmap, quantizes
 * it in place, and shows it in both image views. pixels(), imageCopy() and nfcPixels() read that
 * quantized preview. Draft lets an owner carry state and history into a new editor through
 * restoreDraft().
 */
package com.quarorex.nfctest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.function.IntConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class ImageEditor {
    /**
     * Snapshot of the editor for restoreDraft. The deques are new, but they hold the same State
     * objects, and State.copy shares bitmaps by reference.
     */
    static final class Draft {
        private final State state;
        private final ArrayDeque<State> undo;
        private final ArrayDeque<State> redo;
        private final int drawColor;
        private final int strokeWidth;
        private final int openTools;
        private final boolean erase;

        private Draft(ImageEditor editor) {
            state = editor.state.copy();
            undo = new ArrayDeque<>(editor.undo);
            redo = new ArrayDeque<>(editor.redo);
            drawColor = editor.drawColor;
            strokeWidth = editor.strokeWidth;
            openTools = editor.openTools;
            erase = editor.erase;
        }
    }

    /**
     * Everything render needs to rebuild the preview. copy() is shallow, so every snapshot points
     * at the same source and ink bitmaps. This is why paint creates a fresh ink bitmap at the
     * start of each stroke instead of drawing into one a snapshot still holds.
     */
    private static final class State {
        Bitmap source, ink;
        /**
         * fit selects 0 = whole image visible (min scale), 1 = fill and crop (max scale), 2 =
         * stretch to the frame. dither selects 0 = threshold, 1 = Floyd-Steinberg, 2 = ordered.
         * rotation is kept in whole quarter turns.
         */
        int fit, rotation, dither, threshold = 128, redBias;
        float brightness = 1, contrast = 1, zoom = 1, strength = 1;
        boolean mirror, invert, antialias = true;
        State copy() { State s = new State(); s.source = source; s.ink = ink; s.fit = fit; s.rotation = rotation; s.dither = dither;
            s.threshold = threshold; s.redBias = redBias; s.brightness = brightness; s.contrast = contrast; s.zoom = zoom;
            s.strength = strength; s.mirror = mirror; s.invert = invert; s.antialias = antialias; return s; }
    }
    /**
     * TEMPLATES and CONTENT are parallel: the template picked at index i pre-fills the text dialog
     * with CONTENT[i].
     */
    private static final String[] TEMPLATES = {"价签", "今日待办", "课程表", "停车牌", "提示牌", "会议门牌", "会议桌牌"};
    private static final String[] CONTENT = {"精选咖啡\n¥ 19.90", "今日待办\n整理库存", "星期二\n语文  数学  英语",
            "临时停靠\n请联系车主", "请随手关门", "会议室 A\n14:00–15:00", "王小明\n产品设计"};
    /**
     * The canvas tools list COLORS[3] as 红 and COLORS[2] as 黄. quantize snaps pixels to these same
     * two values.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, 0xffecbe18, 0xffbe202b};
    private final Activity activity;
    private final Runnable changed;
    private final ArrayDeque<State> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    private final ArrayList<View> controls = new ArrayList<>();
    private final LinearLayout inlineTools;
    private final ImageView image;
    private final ImageView pinnedPreview;
    private final LinearLayout previewPanel;
    private final TextView details;
    private Button undoButton, redoButton, canvasToggle, colorToggle;
    private State state = new State();
    private Bitmap preview;
    /**
     * Defaults to 250×128 until setDisplay is called. openTools is 0 for no panel, 1 for canvas
     * tools and 2 for colour tools.
     */
    private int width = 250, height = 128, drawColor = Color.BLACK, strokeWidth = 3, openTools;
    /**
     * painting stays false while the tool spinner is on browse; paint() then ignores touches.
     */
    private boolean fourColor, erase, painting, enabled = true;
    private float lastX, lastY;
    ImageEditor(Activity activity, LinearLayout editor, ImageView pinnedPreview, Runnable pickImage, Runnable changed) {
        this.activity = activity; this.changed = changed; this.pinnedPreview = pinnedPreview;
        LinearLayout tools = row(editor);
        button(tools, "选图", pickImage);
        button(tools, "文字", () -> textDialog("", "添加文字"));
        button(tools, "模板", () -> new AlertDialog.Builder(activity).setTitle("模板").setItems(TEMPLATES,
                (d, i) -> textDialog(CONTENT[i], TEMPLATES[i])).show());
        previewPanel = new LinearLayout(activity); previewPanel.setOrientation(LinearLayout.VERTICAL);
        previewPanel.setPadding(dp(9), dp(9), dp(9), dp(9));
        previewPanel.setBackground(AppUi.surface(activity, AppUi.APP, 10, 0));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        previewParams.setMargins(0, dp(8), 0, dp(8)); editor.addView(previewPanel, previewParams);
        details = new TextView(activity); details.setTextColor(AppUi.color(activity, AppUi.MUTED)); details.setTextSize(12f);
        details.setPadding(0, dp(5), 0, 0); image = new ImageView(activity);
        image.setContentDescription("墨水屏图片预览"); image.setImageMatrix(new Matrix()); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(AppUi.surface(activity, AppUi.APP, 5, AppUi.BORDER));
        previewPanel.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(138)));
        previewPanel.addView(details);
        // Both views route touches to paint with their own image matrix, so drawing works in the
        // pinned copy too.
        image.setOnTouchListener((view, event) -> paint(image, event));
        pinnedPreview.setOnTouchListener((view, event) -> paint(pinnedPreview, event));
        // Undo pops from undo and pushes the current state onto redo; redo does the reverse.
        tools = row(editor); undoButton = button(tools, "撤销", () -> history(undo, redo));
        redoButton = button(tools, "重做", () -> history(redo, undo));
        button(tools, "旋转", () -> edit(() -> state.rotation = (state.rotation + 90) % 360));
        button(tools, "镜像", () -> edit(() -> state.mirror = !state.mirror));
        canvasToggle = button(row(editor), "画布与手绘  +", () -> showTools(1));
        colorToggle = button(row(editor), "色彩与点阵  +", () -> showTools(2));
        inlineTools = new LinearLayout(activity); inlineTools.setOrientation(LinearLayout.VERTICAL); editor.addView(inlineTools);
        // The first render gives a blank white preview, so pixels() and imageCopy() work before
        // any image is chosen.
        render();
    }

    Draft retainDraft() { return new Draft(this); }
    /**
     * Intended for a freshly built editor: the stored history is appended after any entries
     * already present. The draft's State object becomes the live one. Width, height and fourColor
     * are not in the draft and keep this editor's values.
     */
    void restoreDraft(Draft draft) {
        state = draft.state;
        undo.addAll(draft.undo);
        redo.addAll(draft.redo);
        drawColor = draft.drawColor;
        strokeWidth = draft.strokeWidth;
        openTools = draft.openTools;
        erase = draft.erase;
        render();
        refreshTools();
    }
    /**
     * Converts density-independent units to pixels; at density 2.0, dp(9) gives 18.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout row(LinearLayout parent) { LinearLayout row = new LinearLayout(activity); parent.addView(row); return row; }
    /**
     * Zero width with weight 1 makes buttons in a row share its width equally. Each button is also
     * added to controls so setControlsEnabled can reach it.
     */
    private Button button(LinearLayout row, String text, Runnable action) {
        Button button = AppUi.button(activity, text, action); button.setTextSize(13); LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); params.setMargins(dp(2), dp(3), dp(2), dp(3));
        row.addView(button, params); controls.add(button); return button; }
    /**
     * Undo and redo also need a non-empty stack, so they stay disabled when there is nothing to
     * step to. The inline tool panel is walked recursively because it is rebuilt and its children
     * are not in controls.
     */
    void setControlsEnabled(boolean value) { enabled = value; for (View view : controls) view.setEnabled(value);
        undoButton.setEnabled(value && !undo.isEmpty()); redoButton.setEnabled(value && !redo.isEmpty());
        setEnabled(inlineTools, value); }
    private void setEnabled(ViewGroup group, boolean value) {
        for (int i = 0; i < group.getChildCount(); i++) { View child = group.getChildAt(i); child.setEnabled(value);
            if (child instanceof ViewGroup) setEnabled((ViewGroup) child, value); }
    }
    boolean hasImage() { return state.source != null || state.ink != null; }
    /**
     * A two-colour-plus-red panel has no yellow, and its colour spinner lists only three entries,
     * so a yellow brush falls back to black.
     */
    void setDisplay(int nextWidth, int nextHeight, boolean color) {
        width = nextWidth; height = nextHeight; fourColor = color;
        if (!fourColor && drawColor == COLORS[2]) drawColor = Color.BLACK;
        render(); refreshTools(); }
    /**
     * Replaces the whole State, so rotation, zoom, colour settings and the ink layer return to
     * defaults. The previous state stays on the undo stack.
     */
    void setSource(Bitmap bitmap) { edit(() -> { state = new State(); state.source = bitmap; }); }
    Bitmap imageCopy() { return preview.copy(Bitmap.Config.ARGB_8888, false); }
    /**
     * Row-major ARGB values with stride width; a 250×128 panel gives 32000 entries, already
     * quantized by render.
     */
    int[] pixels() { int[] pixels = new int[width * height]; preview.getPixels(pixels, 0, width, 0, 0, width, height); return pixels; }
    byte[] nfcPixels() { return BleImage.nfc213(pixels(), width, height); }

    /**
     * Keeps at most 12 undo steps by dropping the oldest. Any new edit discards the redo branch.
     */
    private void remember() { if (undo.size() == 12) undo.removeFirst(); undo.addLast(state.copy()); redo.clear(); }
    /**
     * The snapshot must come before the change runs, or undo would restore the already-changed
     * state.
     */
    private void edit(Runnable change) { remember(); change.run(); render(); refreshTools(); changed.run(); }
    private void history(ArrayDeque<State> from, ArrayDeque<State> to) {
        // No copy is needed when pushing state, because state is immediately replaced by the
        // popped snapshot.
        if (from.isEmpty()) return; to.addLast(state); state = from.removeLast();
        render(); refreshTools(); changed.run(); }

    private void render() {
        // A new bitmap is made each time, and the old one is recycled only after both views show
        // the new one, so no view is left holding a recycled bitmap.
        Bitmap old = preview; preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview); canvas.drawColor(Color.WHITE);
        if (state.source != null) {
            // Transforms about the centre: a negative x scale mirrors, zoom scales both axes, and
            // then the rotation applies.
            canvas.save(); canvas.translate(width / 2f, height / 2f);
            canvas.scale(state.mirror ? -state.zoom : state.zoom, state.zoom); canvas.rotate(state.rotation);
            // At 90 or 270 degrees the frame is measured in the rotated space. For example, on
            // 250×128 a 1000×500 source fits into 128×250: the min scale is 0.128, so it is drawn
            // at 128×64 and appears upright as 64×128.
            boolean swap = state.rotation % 180 != 0; float viewWidth = swap ? height : width;
            float viewHeight = swap ? width : height; float scaleX = viewWidth / state.source.getWidth();
            float scaleY = viewHeight / state.source.getHeight(); float fitWidth = viewWidth;
            // Unrotated, that same source gets scaleX 0.25 and scaleY 0.256. Mode 0 draws 250×125
            // with thin white bands; mode 1 draws 256×128 with the sides cropped; mode 2 draws
            // exactly the frame.
            float fitHeight = viewHeight; if (state.fit != 2) { float fit = state.fit == 1 ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
                fitWidth = state.source.getWidth() * fit; fitHeight = state.source.getHeight() * fit; }
            canvas.drawBitmap(state.source, null, new RectF(-fitWidth / 2, -fitHeight / 2, fitWidth / 2, fitHeight / 2),
                    new Paint(state.antialias ? Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG : 0)); canvas.restore();
        }
        // The ink layer is drawn untransformed over the whole frame, so rotation, mirroring and
        // zoom never move existing strokes.
        if (state.ink != null) canvas.drawBitmap(state.ink, null, new Rect(0, 0, width, height), null);
        quantize(); image.setImageBitmap(preview); pinnedPreview.setImageBitmap(preview);
        if (old != null) old.recycle();
        details.setText(width + " × " + height + (fourColor ? "  ·  黑白红黄" : "  ·  黑白红"));
        // Skipped while the buttons do not exist yet; otherwise it refreshes undo and redo
        // availability after each history change.
        if (undoButton != null) setControlsEnabled(enabled);
    }

    // Reduces the preview to the panel palette: native colours first, then black/white by threshold,
    // optionally with Floyd-Steinberg (dither 1) or 4x4 Bayer ordered dithering (dither 2).
    private void quantize() {
        // Reads back the freshly composed preview, which is why render calls this after drawing
        // and before showing.
        int[] source = pixels();
        float[] error = state.dither == 1 ? new float[source.length] : null;
        // 4×4 Bayer matrix read as row (y%4), column (x%4).
        int[] ordered = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int index = y * width + x, pixel = source[index], red = Color.red(pixel);
            // Pixels that BleImage.color reports as index 2 are snapped to COLORS[2]. Both colour
            // tests are skipped when inverting, so inverted output is pure black and white.
            int green = Color.green(pixel), blue = Color.blue(pixel), nativeColor = BleImage.color(pixel, fourColor);
            if (!state.invert && nativeColor == 2) source[index] = COLORS[2];
            else if (!state.invert && red > 90 && red - Math.max(green, blue) > 37 - state.redBias) source[index] = COLORS[3];
            else {
            // Luma with weights 0.299, 0.587 and 0.114. Brightness scales it, and contrast
            // stretches it about 128. Mid grey 128 with brightness 1.06 and contrast 1.1 gives
            // (135.68 − 128) × 1.1 + 128 ≈ 136.4.
            float value = (red * 299 + green * 587 + blue * 114) / 1000f;
            value = Math.max(0, Math.min(255, (value * state.brightness - 128) * state.contrast + 128));
            if (state.invert) value = 255 - value;
            // Adds an offset between −67.5 and +67.5 at strength 1, so neighbouring pixels cross
            // the threshold at different levels.
            if (state.dither == 2) value += (ordered[(y % 4) * 4 + x % 4] - 7.5f) * 9 * state.strength;
            if (error != null) value += error[index];
            boolean black = value < state.threshold; source[index] = black ? Color.BLACK : Color.WHITE;
            // The error is measured from the value after earlier diffusion. It is spread 7/16
            // right, 3/16 down-left, 5/16 down and 1/16 down-right, scaled by strength, with
            // bounds checks at the edges. Snapped colour pixels neither pass on error nor use what
            // they received.
            if (error != null) { float diffusion = (value - (black ? 0 : 255)) * state.strength / 16;
                if (x + 1 < width) error[index + 1] += 7 * diffusion;
                if (y + 1 < height) { error[index + width] += 5 * diffusion; if (x > 0) error[index + width - 1] += 3 * diffusion;
                    if (x + 1 < width) error[index + width + 1] += diffusion; }
            } }
        }
        preview.setPixels(source, 0, width, 0, 0, width, height);
    }

    private boolean paint(ImageView view, MotionEvent event) {
        // Returning false while browsing or disabled leaves the gesture to the parent, so the page
        // can still scroll.
        if (!enabled || !painting) return false; int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE &&
                action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return false;
        if (action == MotionEvent.ACTION_CANCEL) return true;
        // Maps the touch point from view space into bitmap pixels through the inverse of the image
        // matrix, after removing padding. A degenerate matrix cannot be inverted, so the event is
        // refused.
        float radius = view.getImageMatrix().mapRadius(1);
        float[] point = {event.getX() - view.getPaddingLeft(),
                event.getY() - view.getPaddingTop()}; Matrix inverse = new Matrix();
        if (radius <= 0 || !view.getImageMatrix().invert(inverse)) return false; inverse.mapPoints(point);
        float x = point[0], y = point[1];
        if (action == MotionEvent.ACTION_DOWN) {
            // The parent is told not to intercept, so a stroke is not stolen by scrolling. The
            // single remember() per down event makes one whole stroke one undo step. The old ink
            // is copied into a new bitmap and scaled to the current size, leaving the snapshot's
            // bitmap untouched.
            view.getParent().requestDisallowInterceptTouchEvent(true); remember(); Bitmap old = state.ink;
            state.ink = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (old != null) new Canvas(state.ink).drawBitmap(old, null, new Rect(0, 0, width, height), null); lastX = x; lastY = y; }
        if (state.ink == null) return false; Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The eraser paints opaque white rather than clearing, so it also covers the source image
        // beneath it.
        brush.setColor(erase ? Color.WHITE : drawColor); brush.setStrokeCap(Paint.Cap.ROUND); brush.setStrokeWidth(strokeWidth);
        Canvas canvas = new Canvas(state.ink);
        // A down event leaves a dot as wide as the stroke; later events join the last point to the
        // new one.
        if (action == MotionEvent.ACTION_DOWN) canvas.drawCircle(x, y, strokeWidth / 2f, brush);
        else canvas.drawLine(lastX, lastY, x, y, brush);
        lastX = x; lastY = y; render(); changed.run(); return true;
    }

    private void textDialog(String initial, String title) {
        EditText input = new EditText(activity); input.setText(initial); input.setHint("输入文字");
        new AlertDialog.Builder(activity).setTitle(title).setView(input).setNegativeButton("取消", null).
                setPositiveButton("生成", (d, i) -> {
            // Empty text does nothing, and text over 500 characters is refused with a message.
            String text = input.getText().toString().trim(); if (text.isEmpty()) return;
            if (text.length() > 500) { Toast.makeText(activity, "请输入 500 字以内", Toast.LENGTH_SHORT).show(); return; }
            // Free text added over an existing image is drawn on a copy of the already quantized
            // preview. Templates, or text with no image, start on white. Either way the bitmap
            // becomes the new source.
            Bitmap bitmap = hasImage() && initial.isEmpty() ? preview.copy(Bitmap.Config.ARGB_8888, true) :
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(bitmap);
            if (!hasImage() || !initial.isEmpty()) canvas.drawColor(Color.WHITE);
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG); paint.setColor(drawColor);
            // The size starts at min(34, height/4), which is 32 for a 128-pixel panel. It shrinks
            // by one until the wrapped text is shorter than height − 12. If nothing fits, the
            // size-8 layout from the last pass is used.
            paint.setTypeface(Typeface.DEFAULT_BOLD); int size = Math.min(34, height / 4); StaticLayout layout = null;
            while (size >= 8) { paint.setTextSize(size); layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width - 16)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
                if (layout.getHeight() < height - 12) break; size--; }
            // The 8-pixel offset matches the width − 16 wrap width, giving equal side margins; the
            // block is centred vertically but kept at least 2 pixels from the top.
            canvas.translate(8, Math.max(2, (height - layout.getHeight()) / 2f)); layout.draw(canvas); setSource(bitmap); }).show();
    }

    private LinearLayout fields() { LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(18), 0, dp(18), 0); return layout; }
    private Spinner options(LinearLayout layout, String label, String[] values, int selected) {
        TextView text = new TextView(activity); text.setText(label); layout.addView(text);
        Spinner spinner = new Spinner(activity); spinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, values)); spinner.setSelection(selected);
        layout.addView(spinner, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44))); return spinner;
    }
    private SeekBar slider(LinearLayout layout, String label, int max, int value) {
        TextView text = new TextView(activity); text.setText(label); layout.addView(text);
        SeekBar seekBar = new SeekBar(activity); seekBar.setContentDescription(label); seekBar.setMax(max); seekBar.setProgress(value);
        layout.addView(seekBar); return seekBar;
    }
    private CheckBox check(LinearLayout layout, String label, boolean value) {
        CheckBox box = new CheckBox(activity); box.setText(label); box.setChecked(value); layout.addView(box); return box; }

    boolean toolsOpen() { return openTools != 0; }
    void pinPreview(boolean pinned) {
        previewPanel.setVisibility(pinned ? View.GONE : View.VISIBLE);
    }
    /**
     * Choosing the open group again closes it; choosing the other group switches to it.
     */
    private void showTools(int group) { openTools = openTools == group ? 0 : group; refreshTools(); changed.run(); }
    /**
     * The panel is rebuilt from current values each time, so its controls always reflect state
     * after undo, redo or a preset.
     */
    private void refreshTools() { canvasToggle.setText(openTools == 1 ? "画布与手绘  −" : "画布与手绘  +");
        colorToggle.setText(openTools == 2 ? "色彩与点阵  −" : "色彩与点阵  +"); inlineTools.removeAllViews();
        if (openTools == 1) showCanvasTools(); if (openTools == 2) showColorTools(); }

    private void watchSlider(SeekBar view, IntConsumer change) { watchSlider(view, true, change); }
    /**
     * Brush settings are not part of State, so they pass undoable false and leave the history alone.
     */
    private void watchSlider(SeekBar view, boolean undoable, IntConsumer change) {
        view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean tracking;
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Changes made in code are ignored. During a drag, the snapshot from
                // onStartTrackingTouch covers the whole drag; a user change outside a drag
                // snapshots on every change. Only render runs here, not the changed callback.
                if (!fromUser || !enabled) return; if (!tracking && undoable) remember(); change.accept(value); render(); }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { if (undoable) remember(); tracking = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { tracking = false; }
        });
    }

    private void watchChoice(Spinner view, int initial, IntConsumer change) { watchChoice(view, initial, true, change); }
    private void watchChoice(Spinner view, int initial, boolean undoable, IntConsumer change) {
        view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A Spinner reports its initial selection once laid out; starting previous at the
            // initial index keeps that report from pushing an undo step.
            int previous = initial;
            @Override public void onItemSelected(AdapterView<?> parent, View selected, int index, long id) {
                if (index == previous || !enabled) return; previous = index; if (undoable) remember(); change.accept(index); render(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void showCanvasTools() { LinearLayout fields = fields();
        Spinner fit = options(fields, "适配方式", new String[]{"完整适应", "铺满裁切", "拉伸铺满"}, state.fit);
        // Progress 0–50 maps to zoom (p + 10) / 20, that is 0.5 to 3.0; zoom 1 shows as progress
        // 10.
        SeekBar zoom = slider(fields, "缩放", 50, Math.round(state.zoom * 20) - 10);
        Spinner tool = options(fields, "工具", new String[]{"浏览", "画笔", "橡皮擦"}, painting ? erase ? 2 : 1 : 0);
        // Entry order is black, red, white, yellow, matching the array in the listener below. An
        // unlisted colour shows as black.
        Spinner color = options(fields, "颜色", fourColor ? new String[]{"黑", "红", "白", "黄"} :
                new String[]{"黑", "红", "白"}, drawColor == Color.BLACK ? 0 : drawColor == COLORS[3] ? 1 : drawColor == Color.WHITE ? 2 : drawColor == COLORS[2] ? 3 : 0);
        // Stroke widths run from 1 to 12 pixels.
        SeekBar width = slider(fields, "线宽", 11, strokeWidth - 1); watchChoice(fit, state.fit,
                value -> state.fit = value); watchSlider(zoom, value -> state.zoom = (value + 10) / 20f);
        // Index 0 browses, 1 draws and 2 erases.
        watchChoice(tool, painting ? erase ? 2 : 1 : 0, false, value -> { painting = value != 0; erase = value == 2; });
        watchChoice(color, color.getSelectedItemPosition(), false, value -> drawColor =
                new int[]{Color.BLACK, COLORS[3], Color.WHITE, COLORS[2]}[value]); watchSlider(width, false,
                value -> strokeWidth = value + 1); fields.addView(AppUi.button(activity, "清空画布",
                () -> edit(() -> state = new State()))); inlineTools.addView(fields); }

    /**
     * Slider progress maps as follows: brightness 0–100 to 0.5–1.5, contrast 0–150 to 0.5–2.0,
     * strength 0–100 to 0–2, threshold to 60–210, and red sensitivity to −40…+40.
     */
    private void showColorTools() { LinearLayout fields = fields();
        Spinner preset = options(fields, "预设", new String[]{"自定义", "自动优化", "照片", "文字", "红色"}, 0);
        Spinner dithering = options(fields, "点阵算法", new String[]{"阈值", "Floyd", "有序抖动"}, state.dither);
        SeekBar brightness = slider(fields, "亮度", 100, Math.round(state.brightness * 100) - 50);
        SeekBar contrast = slider(fields, "对比度", 150, Math.round(state.contrast * 100) - 50);
        SeekBar strength = slider(fields, "抖动强度", 100, Math.round(state.strength * 50));
        SeekBar threshold = slider(fields, "黑色阈值", 150, state.threshold - 60);
        SeekBar redBias = slider(fields, "红色敏感", 80, state.redBias + 40);
        CheckBox invert = check(fields, "反色", state.invert); CheckBox antialias = check(fields, "抗锯齿", state.antialias);
        // For presets 1–4, dither is set to ordered, Floyd, threshold and ordered respectively.
        // The text preset raises contrast to 1.4 and threshold to 145, and the red preset sets red
        // bias to 28. refreshTools then redraws the sliders with these values, and the preset
        // spinner returns to custom.
        watchChoice(preset, 0, value -> { if (value == 0) return; state.dither = new int[]{0, 2, 1, 0, 2}[value];
            state.brightness = 1.06f; state.contrast = value == 3 ? 1.4f : 1.1f; state.threshold = value == 3 ? 145 : 128;
            state.redBias = value == 4 ? 28 : 0; refreshTools(); });
        watchChoice(dithering, state.dither, value -> state.dither = value);
        watchSlider(brightness, value -> state.brightness = (value + 50) / 100f);
        watchSlider(contrast, value -> state.contrast = (value + 50) / 100f);
        watchSlider(strength, value -> state.strength = value / 50f);
        watchSlider(threshold, value -> state.threshold = value + 60);
        watchSlider(redBias, value -> state.redBias = value - 40);
        // Each checkbox toggle is its own undo step.
        invert.setOnCheckedChangeListener((b, c) -> { remember(); state.invert = c; render(); });
        antialias.setOnCheckedChangeListener((b, c) -> { remember(); state.antialias = c; render(); }); inlineTools.addView(fields); }

    static Bitmap load(ContentResolver resolver, Uri uri) throws Exception {
        // The first pass reads only the dimensions; unreadable bounds throw before any pixel
        // memory is used.
        BitmapFactory.Options size = new BitmapFactory.Options(); size.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) { BitmapFactory.decodeStream(input, null, size); }
        if (size.outWidth < 1 || size.outHeight < 1) throw new IOException("无法读取图片");
        // The sample size doubles until the longer side fits 2048. For 6000×4000, 6000 and then
        // 3000 are too large, and 4 gives 1500×1000.
        size.inSampleSize = 1; while (Math.max(size.outWidth, size.outHeight) / size.inSampleSize > 2048) size.inSampleSize *= 2;
        size.inJustDecodeBounds = false; Bitmap result;
        // Each pass opens a new stream because decoding consumes the previous one.
        try (InputStream input = resolver.openInputStream(uri)) { result = BitmapFactory.decodeStream(input, null, size); }
        if (result == null) throw new IOException("无法读取图片");
        // EXIF orientation is applied so the bitmap appears upright. If the EXIF data cannot be
        // read, the decoded image is returned as stored.
        try (InputStream input = resolver.openInputStream(uri)) { ExifInterface exif = new ExifInterface(input); Matrix matrix = new Matrix();
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                // Transpose is a 90° turn followed by a horizontal mirror; transverse is the same
                // with a 270° turn.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
            } if (!matrix.isIdentity()) result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
        } catch (IOException ignored) { }
        return result;
    }
}
