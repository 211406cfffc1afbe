/*
 * Shows the app's saved photos full-screen in a dialog, with swipe paging and an edit button. open
 * builds the views and queries the media store on one background thread; load then decodes the
 * current photo, and preloadNeighbors decodes the photos on either side into two hidden side
 * pages. Results return through the main handler. The generation counter, bumped by each load,
 * each preload round and on dismiss, makes late results recycle themselves instead of being shown.
 */
package com.dorvanex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PhotoGallery {
    final Activity activity;
    /**
     * These are parallel lists in the same order, newest first: photos[i] is a content URI and
     * names[i] is its display name.
     */
    final ArrayList<Uri> photos = new ArrayList<>();
    final ArrayList<String> names = new ArrayList<>();
    /**
     * There is one worker thread, so the query, the current decode and the preloads run one at a
     * time in submission order.
     */
    final ExecutorService loader = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    Dialog dialog;
    ZoomImageView image, leftPage, rightPage;
    ImageButton edit;
    TextView title, position;
    /**
     * Holds the bitmap from load, which is recycled when replaced or on dismiss. It is null after
     * a swipe adopts a page's bitmap.
     */
    Bitmap displayed;
    /**
     * pendingDirection is -1 or +1 while a released swipe waits for its page to decode, and 0
     * otherwise.
     */
    int index, generation, pendingDirection;
    boolean closed, settling, dragging, multiTouch;
    float downX, downY;

    static void show(Activity activity) {
        new PhotoGallery(activity).open();
    }

    PhotoGallery(Activity activity) {
        this.activity = activity;
    }

    void open() {
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        CameraChrome.safeArea(dialog.getWindow(), root);
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(CameraChrome.HEADER);
        top.setPadding(CameraChrome.dp(root, 10), 0, CameraChrome.dp(root, 10), 0);
        int size = CameraChrome.dp(root, 48);
        ImageButton back = icon(Icons.back(CameraChrome.INK), "返回拍摄界面");
        back.setOnClickListener(v -> dialog.dismiss());
        top.addView(back, new LinearLayout.LayoutParams(size, size));
        title = label("", CameraChrome.CAPTION, CameraChrome.MUTED);
        top.addView(title, new LinearLayout.LayoutParams(0, size, 1f));
        edit = icon(Icons.edit(CameraChrome.INK), "编辑照片");
        // Edit stays disabled until a photo is on screen, and the touch listener reads it as that
        // signal.
        edit.setEnabled(false);
        edit.setOnClickListener(v -> editPhoto());
        top.addView(edit, new LinearLayout.LayoutParams(size, size));
        root.addView(top);
        image = new ZoomImageView(activity);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        int gap = CameraChrome.dp(root, 12);
        ip.setMargins(0, gap, 0, gap);
        FrameLayout content = new FrameLayout(activity);
        root.addView(content, ip);
        leftPage = addPage(content);
        // The side pages are added before image, so the frame layout draws the current photo above
        // them.
        rightPage = addPage(content);
        content.addView(image, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        image.setOnTouchListener((view, event) -> {
            // Swallows every touch during an animation, during a parked swipe, or while no photo
            // is loaded.
            if (settling || pendingDirection != 0 || !edit.isEnabled()) return true;
            int action = event.getActionMasked();
            // Raw screen coordinates stay steady while the view itself is translated under the
            // finger.
            float x = event.getRawX(), y = event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    dragging = false;
                    multiTouch = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger ends paging for this gesture and snaps any partial drag
                    // back.
                    multiTouch = true;
                    if (dragging) {
                        offsetPages(0f);
                        dragging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = x - downX;
                    // Paging starts only for one finger on an unzoomed photo, and only once
                    // movement passes the touch slop and is more horizontal than vertical. After
                    // that it continues for the rest of the gesture.
                    if (!multiTouch && !image.isZoomed() && (dragging
                        || (Math.abs(dx) > ViewConfiguration.get(activity).getScaledTouchSlop()
                            && Math.abs(dx) > Math.abs(y - downY)))) {
                        if (!dragging) {
                            // On the first paging move the image gets a synthetic cancel, so its
                            // own gesture handling stops.
                            MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            image.onTouchEvent(cancel);
                            cancel.recycle();
                        }
                        dragging = true;
                        ZoomImageView next = dx < 0f ? rightPage : leftPage;
                        // The drag is clamped to one page width. It does not move at all toward a
                        // side whose page is empty.
                        if (next.getDrawable() != null) {
                            dx = Math.max(-image.getWidth(),
                                Math.min(image.getWidth(), dx));
                        } else {
                            dx = 0f;
                        }
                        offsetPages(dx);
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        dragging = false;
                        float dx = x - downX;
                        // A leftward drag (negative dx) goes to index + 1, which is the older
                        // photo in the descending order.
                        int direction = dx < 0f ? 1 : -1;
                        int target = index + direction;
                        ZoomImageView page = direction < 0 ? leftPage : rightPage;
                        // A release counts as a swipe only on ACTION_UP, with a neighbour in
                        // range whose decode has not failed, and after a drag longer than the
                        // smaller of 64 dp and a quarter of the width (270 px at 1080).
                        boolean swipe = action == MotionEvent.ACTION_UP
                            && target >= 0 && target < photos.size()
                            && page.getTag() == null
                            && Math.abs(dx) > Math.min(CameraChrome.dp(image, 64), image.getWidth() / 4f);
                        // If the target page has not finished decoding, the swipe is parked and
                        // preload completes it. The image stays put meanwhile, because dx was
                        // clamped to 0.
                        if (swipe && page.getDrawable() == null) {
                            pendingDirection = direction;
                        } else {
                            settlePages(swipe ? direction : 0);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        });
        root.addView(CameraChrome.divider(root));
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setBackgroundColor(CameraChrome.PANEL);
        bottom.setPadding(0, CameraChrome.dp(root, 12), 0, CameraChrome.dp(root, 8));
        position = label("", CameraChrome.BODY, CameraChrome.INK);
        bottom.addView(position, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, CameraChrome.dp(root, 40)));
        root.addView(bottom);
        dialog.setContentView(root);
        // Marks the gallery closed and bumps generation so queued results recycle their bitmaps,
        // then interrupts the worker.
        dialog.setOnDismissListener(d -> {
            closed = true;
            generation++;
            loader.shutdownNow();
            image.setImageDrawable(null);
            if (displayed != null) displayed.recycle();
        });
        dialog.show();
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        root.requestApplyInsets();
        title.setText("");
        loader.execute(() -> {
            try (Cursor cursor = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME},
                MediaStore.Images.Media.RELATIVE_PATH + " IN (?,?,?,?) AND "
                    + MediaStore.Images.Media.IS_PENDING + " = 0",
                Album.LOOKUP, MediaStore.Images.Media._ID + " DESC")) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        photos.add(ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(0)));
                        names.add(cursor.getString(1));
                    }
                }
                // The lists are filled before this post, so load reads them complete on the main
                // thread.
                main.post(() -> {
                    if (!closed) load();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!closed) title.setText("暂时无法读取照片");
                });
            }
        });
    }

    TextView label(String value, float sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        CameraChrome.type(view, sizeSp, color, false);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    ImageButton icon(Drawable drawable, String description) {
        ImageButton button = new ImageButton(activity);
        button.setImageDrawable(drawable);
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = CameraChrome.dp(button, 14);
        button.setPadding(pad, pad, pad, pad);
        button.setBackground(CameraChrome.action(button, CameraChrome.CONTROL));
        button.setStateListAnimator(null);
        return button;
    }

    void editPhoto() {
        // Ignored while a swipe is parked. The callback puts the saved result at the front and
        // shows it.
        if (pendingDirection != 0) return;
        PhotoEditor.show(activity, photos.get(index), (uri, name) -> {
            if (closed) return;
            pendingDirection = 0;
            photos.add(0, uri);
            names.add(0, name);
            index = 0;
            load();
        });
    }

    ZoomImageView addPage(FrameLayout container) {
        ZoomImageView view = new ZoomImageView(activity);
        // Side pages are hidden from accessibility and stay invisible until offsetPages reveals
        // one.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setVisibility(View.INVISIBLE);
        container.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    void offsetPages(float x) {
        // Keeps the three pages in a row one width apart. With width 1080 and x -300, the right
        // page sits at 780 and only it is visible.
        int width = image.getWidth();
        image.setTranslationX(x);
        leftPage.setTranslationX(x - width);
        rightPage.setTranslationX(x + width);
        leftPage.setVisibility(x > 0f ? View.VISIBLE : View.INVISIBLE);
        rightPage.setVisibility(x < 0f ? View.VISIBLE : View.INVISIBLE);
    }

    void settlePages(int direction) {
        settling = true;
        edit.setEnabled(false);
        // Animates from wherever the drag left the image: to 0 to bounce back, or one width over.
        // Direction 1 ends at -width with the right page centred.
        ValueAnimator animator = ValueAnimator.ofFloat(
            image.getTranslationX(), -direction * image.getWidth());
        animator.setDuration(180);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(value -> offsetPages((Float) value.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (closed) return;
                if (direction != 0) {
                    index += direction;
                    // The centre view takes over the neighbour's drawable, so the new photo needs
                    // no decode. displayed is cleared, so this bitmap is not later recycled as the
                    // gallery's own.
                    image.setImageDrawable((direction < 0 ? leftPage : rightPage).getDrawable());
                    displayed = null;
                    image.resetZoom();
                    updateLabels();
                    preloadNeighbors();
                }
                // The snap to 0 is invisible because the centre now shows the same picture the
                // page did.
                offsetPages(0f);
                settling = false;
                edit.setEnabled(true);
            }
        });
        animator.start();
    }

    void preloadNeighbors() {
        // Pages are cleared first so a stale neighbour never shows during the new decodes.
        leftPage.setImageDrawable(null);
        rightPage.setImageDrawable(null);
        leftPage.setTag(null);
        rightPage.setTag(null);
        final int current = ++generation;
        preload(index - 1, leftPage, current);
        preload(index + 1, rightPage, current);
    }

    void preload(int target, ZoomImageView destination, int current) {
        // An out-of-range target leaves that page empty, which also blocks dragging toward it.
        if (target < 0 || target >= photos.size()) return;
        Uri uri = photos.get(target);
        loader.execute(() -> {
            try {
                Bitmap bitmap = decode(uri);
                main.post(() -> {
                    if (closed || current != generation) {
                        bitmap.recycle();
                        return;
                    }
                    destination.setImageBitmap(bitmap);
                    destination.resetZoom();
                    // target - index is -1 for the left page and +1 for the right, so this
                    // finishes only a swipe parked toward this page.
                    if (pendingDirection == target - index) {
                        int direction = pendingDirection;
                        pendingDirection = 0;
                        settlePages(direction);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    // A failed decode marks its page, so a later swipe toward it bounces back,
                    // and releases a swipe parked toward this page, so touches work again.
                    if (!closed && current == generation) {
                        destination.setTag(error);
                        if (pendingDirection == target - index) pendingDirection = 0;
                    }
                });
            }
        });
    }

    void updateLabels() {
        String name = names.get(index);
        // The title comes from substrings of the display name. The position is one-based and
        // zero-padded, so index 4 of 12 gives 05/12.
        title.setText(name.contains("_original") ? "原图"
            : name.contains("_edited") ? "已编辑" : "矫正成片");
        position.setText(String.format(Locale.ROOT, "%02d/%02d",
            index + 1, photos.size()));
    }

    Bitmap decode(Uri uri) throws Exception {
        return ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(activity.getContentResolver(), uri),
            (decoder, info, source) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                // Caps the longer side at 2048 and never upscales: 4000 by 3000 scales by 0.512 to
                // 2048 by 1536.
                float scale = Math.min(1f, 2048f / Math.max(width, height));
                decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)));
                // Software allocation keeps the pixels in ordinary memory rather than in a
                // hardware bitmap.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
    }

    void load() {
        // With nothing found, the labels show an empty state and no decode starts.
        if (photos.isEmpty()) {
            title.setText("");
            position.setText("00/00");
            return;
        }
        int current = ++generation;
        Uri uri = photos.get(index);
        // Disabling edit also makes the touch listener ignore input until the decode lands.
        edit.setEnabled(false);
        updateLabels();
        loader.execute(() -> {
            try {
                Bitmap bitmap = decode(uri);
                main.post(() -> {
                    if (closed || current != generation) {
                        bitmap.recycle();
                        return;
                    }
                    // The old bitmap is recycled only after the view has switched to the new one.
                    Bitmap old = displayed;
                    displayed = bitmap;
                    image.setImageBitmap(bitmap);
                    image.setTranslationX(0f);
                    image.setAlpha(1f);
                    image.resetZoom();
                    edit.setEnabled(true);
                    preloadNeighbors();
                    if (old != null) old.recycle();
                });
            } catch (Exception error) {
                main.post(() -> {
                    // Errors from a superseded load are dropped; only the current load shows its
                    // message.
                    if (!closed && current == generation) title.setText("无法打开照片");
                });
            }
        });
    }
}
