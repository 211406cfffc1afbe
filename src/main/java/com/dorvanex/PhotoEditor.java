/*
 * Runs a full-screen photo editor in a dialog. It decodes a photo from a content Uri, lets the
 * user add annotations (pen lines, mosaic, arrows, text) or draw perspective guide lines, and
 * applies manual or automatic perspective correction. It saves an edited JPEG copy to MediaStore.
 * Decoding, rendering and saving run on one worker thread, and each task hands its result back
 * through runOnUiThread or fail, which clear busy. While busy is set, nearly every action returns
 * early. Dismissing the dialog sets closed; bitmaps are then freed right away, or by whichever
 * running task finishes later.
 */
package com.dorvanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PhotoEditor {
    /**
     * While false, no frame tool button is created, select refuses FRAME, the frame option row
     * stays hidden, and appliedFrame reports NONE, so neither the preview nor a saved copy gets a
     * frame.
     */
    private static final boolean FRAMES_ENABLED = false;
    /**
     * Called on the UI thread after a copy has been written, with its MediaStore Uri and display
     * name, just before the editor dismisses itself.
     */
    interface Saved { void accept(Uri uri, String name); }
    /**
     * Ordinals index the icons and labels arrays in open, so this order must match those arrays.
     */
    private enum Tool { LINE, MOSAIC, ARROW, TEXT, GUIDE, FRAME }
    /**
     * One annotation in photo pixel coordinates: line holds start x, y then end x, y (a text mark
     * repeats its tap point), path holds the brush outline for LINE and MOSAIC, and text is used
     * only by TEXT.
     */
    private static final class Mark {
        final Tool type; final float[] line; final Path path; final String text;
        Mark(Tool type, float[] line, Path path, String text) {
            this.type = type; this.line = line; this.path = path; this.text = text;
        }
    }
    private final Activity activity;
    private final Saved saved;
    /**
     * A single thread, so decode, correction and save jobs run one after another off the UI
     * thread; the dismiss listener shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Drawn in insertion order, so later marks paint over earlier ones; undo pops the last one.
     */
    private final ArrayList<Mark> marks = new ArrayList<>();
    /**
     * Vertical and horizontal guide segments as float[4] in photo pixels; two of a kind are needed
     * to compute a correction.
     */
    private final ArrayList<float[]> guides = new ArrayList<>(), horizontalGuides = new ArrayList<>();
    /**
     * Holds only the tools that got a button, so refresh updates just those.
     */
    private final EnumMap<Tool, ImageButton> toolButtons = new EnumMap<>(Tool.class);
    /**
     * Positions follow PhotoFrame.Style.values(), which refresh relies on to mark the chosen
     * style.
     */
    private final ArrayList<ImageButton> frameButtons = new ArrayList<>();
    private PhotoFrame.Style frameStyle = PhotoFrame.Style.NONE;
    private Dialog dialog;
    private EditorView view;
    private TextView hint;
    private ImageButton undo, vertical, horizontal, combined, autoCorrect, save;
    private LinearLayout guideOptions, frameOptions;
    /**
     * photo is the bitmap shown and saved, which may already be corrected; beforeCorrection keeps
     * the uncorrected original for undo and for re-running auto-correct; pixels is a downscaled
     * copy of photo used as the mosaic fill.
     */
    private Bitmap photo, beforeCorrection, pixels;
    private Tool tool = Tool.GUIDE;
    /**
     * busy is set while a worker job runs and blocks input; closed tells late job results to free
     * their bitmaps instead of showing them; horizontalGuide picks which guide list takes new
     * strokes, and combinedGuides asks for both lists.
     */
    private boolean corrected, busy, horizontalGuide, combinedGuides, closed;

    private PhotoEditor(Activity activity, Saved saved) { this.activity = activity; this.saved = saved; }

    /**
     * Creates a fresh editor per call and starts decoding; it returns before the photo is loaded.
     */
    static void show(Activity activity, Uri uri, Saved saved) {
        new PhotoEditor(activity, saved).open(uri);
    }

    private void open(Uri uri) {
        // Back presses go through closeEditor, so the discard confirmation also applies there.
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
            @Override public void onBackPressed() { closeEditor(); }
        };
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        CameraChrome.safeArea(dialog.getWindow(), root);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(CameraChrome.HEADER);
        header.setPadding(dp(10), 0, dp(10), 0);
        icon(header, EditorGlyph.Shape.CLOSE, "关闭", false, this::closeEditor);
        TextView title = new TextView(activity);
        title.setText("PHOTO EDITOR");
        CameraChrome.type(title, CameraChrome.TITLE, CameraChrome.INK, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Header buttons are kept in fields so refresh can enable and dim them.
        autoCorrect = icon(header, EditorGlyph.Shape.AUTO, "自动矫正", false, this::runAutoCorrect);
        undo = icon(header, EditorGlyph.Shape.UNDO, "撤销", false, this::undo);
        save = icon(header, EditorGlyph.Shape.SAVE, "保存副本", false, this::save);
        root.addView(header);

        view = new EditorView();
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        previewParams.setMargins(dp(16), dp(16), dp(16), dp(16));
        root.addView(view, previewParams);
        root.addView(CameraChrome.divider(root));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(CameraChrome.PANEL);
        panel.setPadding(dp(14), dp(12), dp(14), dp(14));
        root.addView(panel);
        hint = new TextView(activity);
        CameraChrome.type(hint, CameraChrome.CAPTION, CameraChrome.MUTED, false);
        hint.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        CameraChrome.statusDot(hint);
        hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        hint.setPadding(0, dp(3), 0, dp(3));
        hint.setMinHeight(dp(30));
        panel.addView(hint);
        guideOptions = new LinearLayout(activity);
        guideOptions.setGravity(Gravity.CENTER);
        guideOptions.setPadding(0, dp(2), 0, dp(6));
        vertical = icon(guideOptions, EditorGlyph.Shape.VERTICAL, "竖向", true,
                () -> guideMode(false, false));
        horizontal = icon(guideOptions, EditorGlyph.Shape.HORIZONTAL, "横向", true,
                () -> guideMode(true, false));
        combined = icon(guideOptions, EditorGlyph.Shape.GRID, "联合", true,
                () -> guideMode(false, true));
        panel.addView(guideOptions);
        frameOptions = new LinearLayout(activity);
        frameOptions.setPadding(0, dp(2), 0, dp(6));
        EditorGlyph.Shape[] frameIcons = {EditorGlyph.Shape.NONE, EditorGlyph.Shape.GALLERY,
                EditorGlyph.Shape.PAPER, EditorGlyph.Shape.DARK, EditorGlyph.Shape.PAGE};
        // Adds one button per frame style; frameIcons is indexed by ordinal, so its order must
        // follow the enum, and each lambda captures its own candidate.
        for (PhotoFrame.Style candidate : PhotoFrame.Style.values()) {
            frameButtons.add(icon(frameOptions, frameIcons[candidate.ordinal()], candidate.label,
                    true, () -> {
                if (busy || photo == null) return;
                frameStyle = candidate;
                refresh();
            }));
        }
        panel.addView(frameOptions);

        panel.addView(CameraChrome.divider(panel));
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(0, dp(8), 0, 0);
        EditorGlyph.Shape[] icons = {EditorGlyph.Shape.LINE, EditorGlyph.Shape.MOSAIC, EditorGlyph.Shape.ARROW,
                EditorGlyph.Shape.TEXT, EditorGlyph.Shape.GUIDE, EditorGlyph.Shape.FRAME};
        String[] labels = {"画笔", "马赛克", "箭头", "文字", "透视", "画框"};
        // The row order differs from the enum order; icons and labels are looked up by ordinal, so
        // this array can be reordered freely.
        Tool[] tools = FRAMES_ENABLED
                ? new Tool[] {Tool.GUIDE, Tool.LINE, Tool.MOSAIC, Tool.ARROW, Tool.TEXT, Tool.FRAME}
                : new Tool[] {Tool.GUIDE, Tool.LINE, Tool.MOSAIC, Tool.ARROW, Tool.TEXT};
        for (Tool candidate : tools) {
            toolButtons.put(candidate, icon(row, icons[candidate.ordinal()],
                    labels[candidate.ordinal()], true, () -> select(candidate)));
        }
        panel.addView(row);

        dialog.setContentView(root);
        // A running job is left to finish. release is deferred to that job's UI callback, which
        // sees closed and frees the bitmaps, so they are not recycled while the worker still reads
        // them.
        dialog.setOnDismissListener(dialog -> {
            closed = true;
            worker.shutdown();
            if (!busy) release();
        });
        dialog.show();
        // Applied after show so the dialog window fills the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        root.requestApplyInsets();
        // Set before refresh so every control is disabled while the photo decodes.
        busy = true;
        refresh();
        hint.setText("正在加载照片");
        worker.execute(() -> {
            try {
                ImageDecoder.Source source = ImageDecoder.createSource(
                        activity.getContentResolver(), uri);
                // The software allocator keeps pixels in ordinary memory rather than a hardware
                // bitmap, which software canvases and pixel access need.
                Bitmap bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, sourceInfo) ->
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE));
                activity.runOnUiThread(() -> {
                    busy = false;
                    // If the dialog closed during decoding, release ran with no photo, so the
                    // fresh bitmap is recycled here instead.
                    if (closed) { bitmap.recycle(); return; }
                    photo = bitmap;
                    refresh();
                });
            } catch (Exception | OutOfMemoryError error) {
                // fail clears busy and, if the editor has closed, frees the bitmaps.
                fail("无法加载照片");
            }
        });
    }

    private void closeEditor() {
        // Ignored while a job runs. Any correction, mark, guide or chosen frame style triggers a
        // confirmation; otherwise the editor closes at once.
        if (busy) return;
        if (corrected || !marks.isEmpty() || hasGuides() || frameStyle != PhotoFrame.Style.NONE) {
            LinearLayout content = new LinearLayout(activity);
            content.setGravity(Gravity.END);
            AlertDialog confirm = new AlertDialog.Builder(activity)
                    .setTitle("放弃编辑？").setMessage("尚未保存的修改会丢失。")
                    .setView(content).create();
            // The confirmation's choices are glyph buttons placed in its custom view rather than
            // standard dialog buttons.
            icon(content, EditorGlyph.Shape.UNDO, "返回编辑", false, confirm::dismiss);
            icon(content, EditorGlyph.Shape.CLOSE, "放弃修改", false, () -> {
                confirm.dismiss();
                dialog.dismiss();
            });
            confirm.show();
            return;
        }
        dialog.dismiss();
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(10) = round(27.5) =
     * 28.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a glyph button whose background swaps between normal and selected shapes under a
     * ripple. Labeled buttons are wrapped in a vertical cell with a caption and weight 1, so they
     * share the row width; unlabeled ones are fixed 48dp squares. The ImageButton is returned so
     * callers can toggle enabled and selected.
     */
    private ImageButton icon(LinearLayout parent, EditorGlyph.Shape shape, String label,
                             boolean labeled, Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setImageDrawable(new EditorGlyph(shape));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setStateListAnimator(null);
        GradientDrawable selected = new GradientDrawable();
        selected.setColor(CameraChrome.SELECTED);
        selected.setCornerRadius(dp(11));
        GradientDrawable normal = CameraChrome.surface(button, labeled ? 0 : CameraChrome.CONTROL, 13);
        // An identity check, so guideOptions must already be assigned before its buttons are
        // built, as open does.
        if (parent == guideOptions) {
            normal.setStroke(dp(1), 0xff394241);
            selected.setStroke(dp(1), 0xffa1ad9c);
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_selected}, selected);
        states.addState(new int[] {}, normal);
        // The opaque white ColorDrawable is the ripple mask, keeping the ripple inside the button
        // bounds.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x38e4f2e9), states,
                new ColorDrawable(0xffffffff)));
        button.setOnClickListener(view -> action.run());
        if (labeled) {
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            button.setPadding(dp(8), dp(6), dp(8), dp(6));
            cell.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));
            TextView text = new TextView(activity);
            text.setText(label);
            CameraChrome.type(text, CameraChrome.MICRO, CameraChrome.MUTED, false);
            text.setGravity(Gravity.CENTER);
            text.setSingleLine(true);
            cell.addView(text, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
            // Taps on the caption are forwarded only when the button is enabled, so disabled tools
            // ignore them too.
            cell.setOnClickListener(view -> {
                if (button.isEnabled()) button.performClick();
            });
            // The button already carries the label as its content description, so the wrapping
            // cell is hidden from accessibility.
            cell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(50), 1);
            // Gaps go between guide option cells but not before the first one.
            if (parent == guideOptions && parent.getChildCount() > 0) {
                params.setMarginStart(dp(7));
            }
            parent.addView(cell, params);
        } else {
            parent.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        return button;
    }

    /**
     * Guides belong to the mode they were drawn in, so switching between single and combined mode,
     * or between vertical and horizontal outside combined mode, discards all of them. In combined
     * mode, horizontalGuide tracks progress: with two vertical guides already drawn it becomes
     * true, so the next strokes fill the horizontal list.
     */
    private void guideMode(boolean horizontal, boolean combined) {
        if (busy) return;
        if (combinedGuides != combined || horizontalGuide != horizontal && !combined) {
            guides.clear();
            horizontalGuides.clear();
        }
        combinedGuides = combined;
        horizontalGuide = combined ? guides.size() == 2 : horizontal;
        refresh();
    }

    private PhotoFrame.Style appliedFrame() {
        return FRAMES_ENABLED ? frameStyle : PhotoFrame.Style.NONE;
    }

    private void select(Tool candidate) {
        if (busy) return;
        if (!FRAMES_ENABLED && candidate == Tool.FRAME) return;
        // Annotations are refused before correction here as in correct and runAutoCorrect: marks
        // are stored in the current photo's pixel coordinates, and a correction replaces that
        // photo with a re-rendered one.
        if (candidate == Tool.GUIDE && !marks.isEmpty()) {
            Toast.makeText(activity, "请先撤销标注，再进行透视矫正",
                    Toast.LENGTH_LONG).show();
            return;
        }
        tool = candidate;
        refresh();
    }

    /**
     * Returns the list that the next guide stroke is added to.
     */
    private ArrayList<float[]> activeGuides() {
        return horizontalGuide ? horizontalGuides : guides;
    }

    private boolean hasGuides() {
        return !guides.isEmpty() || !horizontalGuides.isEmpty();
    }

    /**
     * Combined mode needs two guides in each list; otherwise two in the active list are enough.
     */
    private boolean guidesComplete() {
        return combinedGuides ? guides.size() == 2 && horizontalGuides.size() == 2
                : activeGuides().size() == 2;
    }

    /**
     * Recomputes every control's enabled, selected and visible state from the editor state,
     * updates the hint, then redraws the preview. Call it after any state change.
     */
    private void refresh() {
        boolean ready = photo != null && !busy;
        undo.setEnabled(ready && (!marks.isEmpty() || hasGuides()
                || beforeCorrection != null || appliedFrame() != PhotoFrame.Style.NONE));
        // Saving needs no unfinished guides and at least one change: a correction, a mark or an
        // applied frame.
        save.setEnabled(ready && !hasGuides()
                && (corrected || !marks.isEmpty() || appliedFrame() != PhotoFrame.Style.NONE));
        autoCorrect.setEnabled(ready);
        // Disabled buttons are dimmed to 35% opacity.
        undo.setAlpha(undo.isEnabled() ? 1 : 0.35f);
        save.setAlpha(save.isEnabled() ? 1 : 0.35f);
        autoCorrect.setAlpha(ready ? 1 : 0.35f);
        // The save button uses its selected background to stand out whenever there is something to
        // save.
        save.setSelected(save.isEnabled());
        guideOptions.setVisibility(tool == Tool.GUIDE ? View.VISIBLE : View.GONE);
        vertical.setSelected(!combinedGuides && !horizontalGuide);
        horizontal.setSelected(!combinedGuides && horizontalGuide);
        combined.setSelected(combinedGuides);
        vertical.setEnabled(ready);
        horizontal.setEnabled(ready);
        combined.setEnabled(ready);
        toolButtons.forEach((candidate, button) -> {
            button.setEnabled(ready);
            button.setSelected(candidate == tool);
        });
        frameOptions.setVisibility(FRAMES_ENABLED && tool == Tool.FRAME
                ? View.VISIBLE : View.GONE);
        for (int index = 0; index < frameButtons.size(); index++) {
            ImageButton button = frameButtons.get(index);
            button.setEnabled(ready);
            button.setSelected(PhotoFrame.Style.values()[index] == frameStyle);
        }
        if (busy || photo == null) {
            // Keep the background workflow status visible.
        } else if (tool == Tool.GUIDE) {
            String guide = (horizontalGuide ? "沿同一立面画两条横线" : "沿同一立面画两条竖线");
            // Shows progress as a count, such as "1/2" after one guide is drawn, unless a
            // correction has just been applied and no new guides exist.
            hint.setText((corrected && !hasGuides() ? "透视已更新 · " + guide
                    : guide + " · " + activeGuides().size() + "/2"));
        } else if (tool == Tool.FRAME) {
            hint.setText("选择画框 · " + frameStyle.label);
        } else {
            hint.setText(tool == Tool.LINE ? "拖动画线"
                    : tool == Tool.MOSAIC ? "涂抹要遮盖的区域"
                    : tool == Tool.ARROW ? "从箭尾拖向要标注的位置"
                    : "点照片上的位置添加文字");
        }
        view.invalidate();
    }

    /**
     * Undo removes the most recent kind of change in a fixed order. It clears the frame only while
     * the frame tool is active, then removes the last guide, then the last mark, then restores the
     * uncorrected photo, and finally clears the frame.
     */
    private void undo() {
        if (tool == Tool.FRAME && frameStyle != PhotoFrame.Style.NONE) {
            frameStyle = PhotoFrame.Style.NONE;
        } else if (hasGuides()) {
            ArrayList<float[]> target = activeGuides();
            // In combined mode the active list can be empty while the other holds guides. For
            // example, if horizontalGuide is true and no horizontal guide exists yet, the last
            // vertical guide is removed instead.
            if (target.isEmpty()) target = horizontalGuide ? guides : horizontalGuides;
            target.remove(target.size() - 1);
            // Continuing that example, guides drops to one, so horizontalGuide turns false and the
            // next stroke redraws the missing vertical guide.
            if (combinedGuides) horizontalGuide = guides.size() == 2;
        }
        else if (!marks.isEmpty()) marks.remove(marks.size() - 1);
        else if (beforeCorrection != null) {
            // The corrected bitmap is freed and the original returns. The mosaic fill was built
            // from the corrected image, so it is dropped too.
            photo.recycle();
            photo = beforeCorrection; beforeCorrection = null; corrected = false;
            clearPixels();
        }
        else frameStyle = PhotoFrame.Style.NONE;
        refresh();
    }

    private void runAutoCorrect() {
        if (busy || photo == null) return;
        if (!marks.isEmpty()) {
            Toast.makeText(activity, "请先撤销标注，再进行透视矫正",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Always starts from the uncorrected original when one exists, so repeated runs do not
        // stack corrections on an already warped image.
        Bitmap source = beforeCorrection != null ? beforeCorrection : photo;
        busy = true;
        refresh();
        hint.setText("正在自动矫正");
        worker.execute(() -> {
            Bitmap working = null, temporary = null;
            try {
                working = source;
                // Detection runs on a copy at most 1080 wide, while rendering uses the full
                // source; for example, 4000x3000 is detected at 1080x810.
                if (source.getWidth() > 1080) {
                    working = Bitmap.createScaledBitmap(source, 1080,
                            Math.round(source.getHeight() * 1080f / source.getWidth()), true);
                    temporary = working;
                }
                double renderSize = Math.max(working.getWidth(), working.getHeight());
                LineDetector detector = new LineDetector();
                double[] vertical = detector.vertical(
                        working, renderSize, renderSize);
                // The vertical estimate comes first. Its rotation, computed with zero yaw, lines
                // and confidence, seeds horizontal detection, and both results then form the final
                // pose.
                LineDetector.Result horizontal = detector.detect(
                        working, renderSize, renderSize,
                        AutoCorrection.fromVertical(vertical, 0, 0, 0).rotation);
                AutoCorrection.Pose pose = AutoCorrection.fromVertical(
                        vertical, horizontal.yaw, horizontal.lines, horizontal.confidence);
                double sourceSize = Math.max(source.getWidth(), source.getHeight());
                Bitmap rendered = Geometry.render(source, sourceSize, sourceSize,
                        pose.rotation, pose.yaw, false);
                activity.runOnUiThread(() -> {
                    busy = false;
                    // The dismiss listener skipped release while this job ran, so it runs here.
                    if (closed) { rendered.recycle(); release(); return; }
                    // On the first correction the source is kept as the original. On later runs
                    // source is that original, so the previous corrected bitmap is freed, unless
                    // it is the source itself.
                    if (beforeCorrection == null) beforeCorrection = source;
                    else if (photo != null && photo != source) photo.recycle();
                    photo = rendered;
                    corrected = true;
                    // Existing guides refer to the old pixels, so they are discarded.
                    guides.clear(); horizontalGuides.clear();
                    if (combinedGuides) horizontalGuide = false;
                    clearPixels();
                    refresh();
                });
            } catch (IllegalArgumentException error) {
                fail(error.getMessage());
            } catch (Exception | OutOfMemoryError error) {
                fail("无法自动矫正，请改用透视参考线");
            } finally {
                // The downscaled copy is freed on every outcome; the source bitmap is left alone.
                if (temporary != null) temporary.recycle();
            }
        });
    }

    /**
     * Called automatically when the final guide stroke completes. The pose is computed on the UI
     * thread from the guide pairs, and only rendering goes to the worker.
     */
    private void correct() {
        if (busy || !guidesComplete()) return;
        if (!marks.isEmpty()) {
            Toast.makeText(activity, "请先撤销标注，再进行透视矫正",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap source = photo;
        double renderSize = Math.max(source.getWidth(), source.getHeight());
        double[] pose;
        ArrayList<float[]> failed = guides;
        try {
            // Either rotation is null when its guide list is empty, so single-mode guides use one
            // estimate and combined mode merges both.
            double[] vertical = guides.isEmpty() ? null
                    : GuideCorrection.rotation(guides.get(0), guides.get(1),
                    source.getWidth(), source.getHeight(), renderSize);
            failed = horizontalGuides;
            double[] horizontal = horizontalGuides.isEmpty() ? null
                    : GuideCorrection.horizontalRotation(horizontalGuides.get(0),
                    horizontalGuides.get(1), source.getWidth(), source.getHeight(), renderSize);
            pose = vertical == null ? horizontal : horizontal == null ? vertical
                    : GuideCorrection.combine(vertical, horizontal);
        } catch (IllegalArgumentException error) {
            // The last stroke of the pair that failed is dropped so the user can redraw it; in
            // combined mode a failed vertical pair takes the next stroke again.
            failed.remove(failed.size() - 1);
            if (combinedGuides) horizontalGuide = guides.size() == 2;
            refresh();
            hint.setText(error.getMessage() + " · 请重画最后一条");
            return;
        }
        busy = true;
        refresh();
        hint.setText("正在矫正");
        worker.execute(() -> {
            try {
                Bitmap rendered = Geometry.render(source, renderSize, renderSize,
                        pose, 0, false);
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (closed) { rendered.recycle(); release(); return; }
                    // Unlike auto-correct, this renders from the current photo, so manual
                    // corrections build on each other. A previous rendered photo is freed, while
                    // beforeCorrection keeps the first original.
                    if (beforeCorrection == null) beforeCorrection = source; else source.recycle();
                    photo = rendered;
                    corrected = true;
                    guides.clear(); horizontalGuides.clear();
                    if (combinedGuides) horizontalGuide = false;
                    clearPixels();
                    refresh();
                });
            } catch (IllegalArgumentException error) {
                fail(error.getMessage());
            } catch (Exception | OutOfMemoryError error) {
                fail("无法应用透视矫正");
            }
        });
    }

    /**
     * Runs entirely on the worker. Reading photo and marks there relies on busy blocking every
     * edit until the task reports back.
     */
    private void save() {
        if (busy || hasGuides()) return;
        busy = true;
        refresh();
        hint.setText("正在保存副本");
        worker.execute(() -> {
            Bitmap framed = null;
            Uri target = null;
            try {
                Bitmap output = photo;
                // Without marks or a frame the photo is compressed directly. Otherwise a new
                // bitmap the size of the frame is drawn, and the photo and its marks are offset by
                // the frame's x and y.
                if (!marks.isEmpty() || appliedFrame() != PhotoFrame.Style.NONE) {
                    PhotoFrame frame = new PhotoFrame(appliedFrame(),
                            photo.getWidth(), photo.getHeight());
                    framed = Bitmap.createBitmap(frame.width, frame.height,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(framed);
                    frame.draw(canvas);
                    canvas.translate(frame.x, frame.y);
                    drawPhoto(canvas, new Paint(Paint.FILTER_BITMAP_FLAG));
                    output = framed;
                }
                // The millisecond timestamp keeps each copy's display name distinct.
                String name = "ARCH_" + System.currentTimeMillis() + "_edited.jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Album.RELATIVE_PATH);
                // The entry stays pending, and hidden from other apps, until the JPEG is fully
                // written and the flag is cleared below.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                ContentResolver resolver = activity.getContentResolver();
                target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A null resource is allowed in try-with-resources, so a failed insert reaches the
                // null check and is reported as an IOException.
                try (OutputStream stream = target != null
                        ? resolver.openOutputStream(target) : null) {
                    if (stream == null || !output.compress(Bitmap.CompressFormat.JPEG, 97, stream)) {
                        throw new IOException();
                    }
                }
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // The pending flag must be cleared on exactly one row; anything else counts as a
                // failure.
                if (resolver.update(target, values, null, null) != 1) {
                    throw new IOException();
                }
                Uri savedUri = target;
                // Cleared so the catch block does not delete an entry that was completely saved.
                target = null;
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (closed) { release(); return; }
                    saved.accept(savedUri, name);
                    dialog.dismiss();
                });
            } catch (Exception | OutOfMemoryError error) {
                // Deletes a partially written or still pending entry so it does not linger in the
                // gallery.
                if (target != null) {
                    try { activity.getContentResolver().delete(target, null, null); }
                    catch (Exception ignored) {}
                }
                fail("无法保存照片");
            } finally {
                // Only the composed bitmap is freed; photo still belongs to the editor.
                if (framed != null) framed.recycle();
            }
        });
    }

    /**
     * Returns control to the UI thread after a failed job. If the dialog was dismissed meanwhile,
     * it frees the bitmaps whose release was deferred.
     */
    private void fail(String message) {
        activity.runOnUiThread(() -> {
            busy = false;
            if (closed) { release(); return; }
            refresh();
            hint.setText(message);
        });
    }

    /**
     * The mosaic fill must be dropped whenever photo is replaced; the next mosaic touch rebuilds
     * it from the new photo.
     */
    private void clearPixels() {
        if (pixels == null) return;
        pixels.recycle();
        pixels = null;
    }

    private void release() {
        clearPixels();
        if (photo != null) { photo.recycle(); photo = null; }
        if (beforeCorrection != null) { beforeCorrection.recycle(); beforeCorrection = null; }
    }

    /**
     * Asks for a label at the tap point. Blank or whitespace-only input adds nothing, and the mark
     * stores the point twice to fit the four-value line layout.
     */
    private void addText(float x, float y) {
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setHint("输入文字");
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(8));
        content.addView(input);
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.END);
        content.addView(actions);
        AlertDialog prompt = new AlertDialog.Builder(activity)
                .setTitle("添加文字").setView(content).create();
        icon(actions, EditorGlyph.Shape.CLOSE, "取消", false, prompt::dismiss);
        icon(actions, EditorGlyph.Shape.CHECK, "添加文字", false, () -> {
            String text = input.getText().toString().trim();
            if (!text.isEmpty()) {
                marks.add(new Mark(Tool.TEXT, new float[] {x, y, x, y}, null, text));
                refresh();
            }
            prompt.dismiss();
        });
        prompt.show();
    }

    private void drawMark(Canvas canvas, Mark mark) {
        float[] line = mark.line;
        // Sizes scale with the photo's shorter side over 360. For a 1080 short side, scale is 3,
        // giving 9px arrows, 15px pen lines, 51px text and 36px arrowheads.
        float scale = Math.min(photo.getWidth(), photo.getHeight()) / 360f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(255, 222, 74));
        paint.setStrokeWidth(3 * scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The brush outline clips the low-resolution copy, which is stretched over the photo
        // bounds without a paint, so each small pixel becomes a block. pixels must already exist,
        // which the mosaic touch-down ensures.
        if (mark.type == Tool.MOSAIC) {
            canvas.save();
            canvas.clipPath(mark.path);
            canvas.drawBitmap(pixels, null, new Rect(0, 0, photo.getWidth(), photo.getHeight()), null);
            canvas.restore();
        } else if (mark.type == Tool.LINE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5 * scale);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (mark.path != null) canvas.drawPath(mark.path, paint);
        } else if (mark.type == Tool.TEXT) {
            paint.setTextSize(17 * scale);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setShadowLayer(2 * scale, 0, scale, Color.BLACK);
            canvas.drawText(mark.text, line[0], line[1], paint);
        } else {
            canvas.drawLine(line[0], line[1], line[2], line[3], paint);
            if (mark.type == Tool.ARROW) {
                // The two head strokes run 12*scale back from the tip at ±0.55 radians around the
                // shaft direction; for a rightward arrow, angle is 0.
                double angle = Math.atan2(line[3] - line[1], line[2] - line[0]);
                for (double side : new double[] {-0.55, 0.55}) {
                    canvas.drawLine(line[2], line[3], line[2] - 12 * scale * (float) Math.cos(angle + side),
                            line[3] - 12 * scale * (float) Math.sin(angle + side), paint);
                }
            }
        }
    }

    /**
     * Shared by the preview and the save path. The clip keeps marks, such as mosaic circles near
     * an edge, from spilling onto the frame around the photo.
     */
    private void drawPhoto(Canvas canvas, Paint bitmapPaint) {
        canvas.save();
        canvas.clipRect(0, 0, photo.getWidth(), photo.getHeight());
        canvas.drawBitmap(photo, null, new Rect(0, 0, photo.getWidth(), photo.getHeight()), bitmapPaint);
        for (Mark mark : marks) drawMark(canvas, mark);
        canvas.restore();
    }

    /**
     * onDraw stores scale, left and top so onTouchEvent can map screen points to photo pixels;
     * stroke and brush hold the gesture in progress.
     */
    private final class EditorView extends View {
        final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float scale, left, top; float[] stroke; Path brush;
        EditorView() { super(activity); }

        @Override protected void onDraw(Canvas canvas) {
            if (photo == null) return;
            PhotoFrame frame = new PhotoFrame(appliedFrame(),
                    photo.getWidth(), photo.getHeight());
            // Fits the whole frame inside the view. For example, a 1000x1500 view and a 4000x3000
            // frame give scale 0.25, drawn 1000x750 with a 375 offset at the top.
            scale = Math.min((float) getWidth() / frame.width,
                    (float) getHeight() / frame.height);
            float paintedFrameWidth = frame.width * scale;
            float paintedFrameHeight = frame.height * scale;
            // left and top locate the photo itself, not the frame, so they add the photo's offset
            // inside the frame.
            left = (getWidth() - paintedFrameWidth) / 2 + frame.x * scale;
            top = (getHeight() - paintedFrameHeight) / 2 + frame.y * scale;
            canvas.save();
            canvas.translate((getWidth() - paintedFrameWidth) / 2,
                    (getHeight() - paintedFrameHeight) / 2);
            canvas.scale(scale, scale);
            frame.draw(canvas);
            canvas.translate(frame.x, frame.y);
            drawPhoto(canvas, photoPaint);
            // Clips again after drawPhoto restores its clip, so guides and the live stroke stay
            // inside the photo.
            canvas.clipRect(0, 0, photo.getWidth(), photo.getHeight());
            for (float[] guide : guides) drawGuide(canvas, guide, 0xff00ffff);
            for (float[] guide : horizontalGuides) drawGuide(canvas, guide, 0xffffff00);
            if (stroke != null) {
                if (tool == Tool.GUIDE) {
                    drawGuide(canvas, stroke, horizontalGuide ? 0xffffff00 : 0xff00ffff);
                }
                else if (tool == Tool.LINE && brush != null) canvas.drawPath(brush, linePaint());
                else if (tool != Tool.TEXT) {
                    // An arrow or mosaic in progress is previewed through drawMark as a temporary
                    // mark.
                    drawMark(canvas, new Mark(tool, stroke, brush, null));
                }
            }
            canvas.restore();
        }

        private void drawGuide(Canvas canvas, float[] value, int color) {
            guidePaint.setColor(color);
            // Dividing by scale keeps guides 2dp wide and their end dots 4dp on screen at any
            // zoom.
            guidePaint.setStrokeWidth(dp(2) / scale);
            canvas.drawLine(value[0], value[1], value[2], value[3], guidePaint);
            canvas.drawCircle(value[0], value[1], dp(4) / scale, guidePaint);
            canvas.drawCircle(value[2], value[3], dp(4) / scale, guidePaint);
        }

        private Paint linePaint() {
            Paint output = new Paint(Paint.ANTI_ALIAS_FLAG);
            output.setColor(Color.rgb(255, 222, 74));
            output.setStyle(Paint.Style.STROKE);
            output.setStrokeWidth(5 * Math.min(photo.getWidth(), photo.getHeight()) / 360f);
            output.setStrokeJoin(Paint.Join.ROUND);
            output.setStrokeCap(Paint.Cap.ROUND);
            return output;
        }

        /**
         * Stamps circles with a 14dp on-screen radius from the previous end point to x, y, at most
         * half a radius apart, so fast drags leave no gaps. For example, radius 20 and distance 45
         * give ceil(45 / 10) = 5 circles; on touch-down the distance is zero, so one circle is
         * placed.
         */
        private void extendBrush(float x, float y) {
            float radius = dp(14) / scale;
            float endX = stroke[2], endY = stroke[3];
            float dx = x - endX, dy = y - endY;
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / (radius * 0.5)));
            for (int step = 1; step <= steps; step++) {
                brush.addCircle(endX + dx * step / steps, endY + dy * step / steps,
                        radius, Path.Direction.CW);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Returning false declines the gesture while a job runs, before the first layout, or
            // with the frame tool.
            if (busy || photo == null || scale <= 0 || tool == Tool.FRAME) return false;
            float x = (event.getX() - left) / scale;
            float y = (event.getY() - top) / scale;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Gestures must start inside the photo; later moves are clamped to its edges
                    // instead.
                    if (x < 0 || y < 0 || x > photo.getWidth() || y > photo.getHeight()) return false;
                    // No third guide is started while the active list is full.
                    if (tool == Tool.GUIDE && activeGuides().size() == 2) return false;
                    stroke = new float[] {x, y, x, y};
                    if (tool == Tool.LINE) { brush = new Path(); brush.moveTo(x, y); }
                    if (tool == Tool.MOSAIC) {
                        if (pixels == null) {
                            // The block size is the shorter side divided by 90, at least 6. For
                            // example, a 4000x3000 photo gets blocks of 33, so the copy is 121x90.
                            int block = Math.max(6, Math.min(photo.getWidth(), photo.getHeight()) / 90);
                            pixels = Bitmap.createScaledBitmap(photo,
                                    Math.max(1, photo.getWidth() / block),
                                    Math.max(1, photo.getHeight() / block), false);
                        }
                        brush = new Path();
                        extendBrush(x, y);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (stroke == null) return false;
                    x = Math.max(0, Math.min(x, photo.getWidth()));
                    y = Math.max(0, Math.min(y, photo.getHeight()));
                    // extendBrush reads the old end point from stroke, so it must run before
                    // stroke is updated below.
                    if (tool == Tool.LINE && brush != null) brush.lineTo(x, y);
                    else if (tool == Tool.MOSAIC && brush != null) extendBrush(x, y);
                    stroke[2] = x; stroke[3] = y;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (tool == Tool.TEXT) addText(x, y);
                        else if (tool == Tool.GUIDE) activeGuides().add(stroke);
                        else marks.add(new Mark(tool, stroke, brush, null));
                        stroke = null; brush = null;
                        // In combined mode, finishing the second vertical guide moves input to the
                        // horizontal guides.
                        if (tool == Tool.GUIDE && combinedGuides && guides.size() == 2) horizontalGuide = true;
                        refresh();
                        // The last needed guide starts correction without a separate button.
                        if (tool == Tool.GUIDE && guidesComplete()) correct();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture is dropped without adding a mark or guide.
                    stroke = null; brush = null; break;
            }
            invalidate();
            return true;
        }
    }
}
