/*
 * The start: plays the phone's part under Robolectric, the host. It starts MainActivity with the
 * camera and media store stand-ins, answers the camera permission request, lets time pass, and
 * reads one command a line from standard input, acting on the window in front. After each
 * command it prints the status, the newest toast and the front dialog.
 *
 *   java ... com.dorvanex.phone.Phone PICTURE [--deny] [--main-only] [--photos DIR]
 */
package com.dorvanex.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvanex.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Preview.class, CameraStandIn.Reader.class, CameraStandIn.Session.class})
public class Phone {
    Activity activity;

    public static void main(String[] given) {
        String[] args = String.join(" ", given).trim().split("\\s+");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--deny")) System.setProperty("phone.deny", "true");
            else if (args[i].equals("--main-only")) System.setProperty("phone.mainOnly", "true");
            else if (args[i].equals("--photos")) System.setProperty("phone.photos", args[++i]);
            else System.setProperty("phone.picture", args[i]);
        }
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Phone phone = start(new File(System.getProperty("phone.picture", "picture.jpg")),
                new File(System.getProperty("phone.photos", "photos")),
                !Boolean.getBoolean("phone.deny"), Boolean.getBoolean("phone.mainOnly"));
        System.out.println("photos land in " + MediaStoreStandIn.folder.getAbsolutePath());
        phone.report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                phone.command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            phone.report();
        }
    }

    /** Starts MainActivity as a phone would, the stand-ins in place, and answers the camera
     *  permission request. */
    public static Phone start(File picture, File photos, boolean grant, boolean mainOnly) throws Exception {
        CameraStandIn.setPicture(picture);
        MediaStoreStandIn.folder = photos;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        CameraStandIn.install(app, mainOnly);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone phone = new Phone();
        phone.activity = activity;
        phone.idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            activity.onRequestPermissionsResult(1, asked,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        phone.idle();
        return phone;
    }

    /** Runs what is due on the main thread now. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of time pass, the main thread's clock kept with the real one so that the worker
     *  and camera threads run alongside. */
    public void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            if (now >= end) break;
            Thread.sleep(5);
        }
        idle();
    }

    public void command(String line) throws Exception {
        String[] word = line.split("\\s+", 2);
        String rest = word.length > 1 ? word[1] : "";
        switch (word[0]) {
            case "tap": {
                View view = find(rest);
                if (view != null) { tap(view, .5f, .5f, 0); waitFor(400); }
                break;
            }
            case "doubletap": {
                View view = find(rest);
                if (view != null) { tap(view, .5f, .5f, 0); tap(view, .5f, .5f, 80); waitFor(400); }
                break;
            }
            case "drag": {
                // drag NAME X1 Y1 X2 Y2, points as fractions of the view's width and height.
                String[] p = rest.split("\\s+");
                int n = p.length;
                View view = find(String.join(" ", java.util.Arrays.copyOf(p, n - 4)));
                if (view != null) {
                    drag(view, Float.parseFloat(p[n - 4]), Float.parseFloat(p[n - 3]),
                            Float.parseFloat(p[n - 2]), Float.parseFloat(p[n - 1]));
                    waitFor(600);
                }
                break;
            }
            case "pinch": {
                // pinch NAME SCALE: two fingers move apart (SCALE > 1) or together about the centre.
                int space = rest.lastIndexOf(' ');
                View view = find(rest.substring(0, space));
                if (view != null) { pinch(view, Float.parseFloat(rest.substring(space + 1))); waitFor(400); }
                break;
            }
            case "type": {
                EditText field = first(front().getRootView(), EditText.class);
                if (field == null) System.out.println("not there: text field");
                else field.setText(rest);
                break;
            }
            case "back":
                Dialog dialog = frontDialog();
                if (dialog != null) dialog.onBackPressed();
                else activity.onBackPressed();
                waitFor(300);
                break;
            case "picture":
                CameraStandIn.setPicture(new File(rest));
                break;
            case "wait":
                waitFor(Long.parseLong(rest));
                break;
            case "screenshot": {
                View root = front().getRootView();
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                try (OutputStream out = new FileOutputStream(rest)) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot " + rest);
                break;
            }
            default:
                System.out.println("commands: tap NAME, doubletap NAME, drag NAME X1 Y1 X2 Y2, pinch NAME SCALE,"
                        + " type TEXT, back, picture FILE, wait MS, screenshot FILE.png, quit");
        }
    }

    /** The newest dialog still showing, or null when the activity is in front. */
    Dialog frontDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    View front() {
        Dialog dialog = frontDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The shown view in front whose text, content description or class name is name, a clickable
     *  one first; prints that it is not there when none is. */
    public View find(String name) {
        List<View> all = new ArrayList<>();
        collect(front().getRootView(), all);
        View found = null;
        for (View view : all) {
            String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : null;
            if (name.equals(text) || name.equals(String.valueOf(view.getContentDescription()))
                    || name.equals(view.getClass().getSimpleName())) {
                if (view.isClickable() || view.getParent() instanceof ListView) return view;
                if (found == null) found = view;
            }
        }
        if (found == null) System.out.println("not there: " + name);
        return found;
    }

    static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static <T> T first(View view, Class<T> type) {
        List<View> all = new ArrayList<>();
        collect(view, all);
        for (View v : all) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    /** A point of the view, as fractions of its size, in its window. */
    static float[] at(View view, float fx, float fy) {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        return new float[]{origin[0] + fx * view.getWidth(), origin[1] + fy * view.getHeight()};
    }

    void touch(View view, long down, long time, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, time, action, points.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0x1002, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Draws the window as the screen would, so that views know where they drew what. */
    static void show(View view) {
        View root = view.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    void tap(View view, float fx, float fy, long after) throws InterruptedException {
        if (after > 0) waitFor(after);
        show(view);
        long down = SystemClock.uptimeMillis();
        float[] p = at(view, fx, fy);
        touch(view, down, down, MotionEvent.ACTION_DOWN, p);
        touch(view, down, down + 30, MotionEvent.ACTION_UP, p);
        idle();
    }

    void drag(View view, float x1, float y1, float x2, float y2) throws InterruptedException {
        show(view);
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, at(view, x1, y1));
        for (int step = 1; step <= 10; step++) {
            float t = step / 10f;
            waitFor(16);
            touch(view, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    at(view, x1 + (x2 - x1) * t, y1 + (y2 - y1) * t));
        }
        touch(view, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at(view, x2, y2));
        idle();
    }

    void pinch(View view, float scale) throws InterruptedException {
        show(view);
        long down = SystemClock.uptimeMillis();
        float from = .15f, to = .15f * scale;
        touch(view, down, down, MotionEvent.ACTION_DOWN, at(view, .5f - from, .5f));
        touch(view, down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                at(view, .5f - from, .5f), at(view, .5f + from, .5f));
        for (int step = 1; step <= 10; step++) {
            float d = from + (to - from) * step / 10f;
            waitFor(16);
            touch(view, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    at(view, .5f - d, .5f), at(view, .5f + d, .5f));
        }
        touch(view, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                at(view, .5f - to, .5f), at(view, .5f + to, .5f));
        touch(view, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at(view, .5f - to, .5f));
        idle();
    }

    public String status() {
        TextView status = ReflectionHelpers.getField(activity, "status");
        return status == null ? "" : String.valueOf(status.getText());
    }

    /** What the screen says: status, newest toast, and the front dialog's title, message and
     *  choices (for another window, the texts it shows). */
    public String screen() {
        StringBuilder out = new StringBuilder("status: ").append(status());
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("\ntoast: ").append(toast);
        Dialog dialog = frontDialog();
        if (dialog != null) {
            out.append("\ndialog:");
            if (dialog instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (title != null && title.length() > 0) out.append(" title=").append(title);
                if (message != null && message.length() > 0) out.append(" message=").append(message.toString().replace('\n', ' '));
            }
            List<View> all = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), all);
            String last = null;
            for (View view : all) {
                CharSequence name = view instanceof TextView ? ((TextView) view).getText() : null;
                if (name == null || name.length() == 0) name = view.getContentDescription();
                if (name != null && name.length() > 0 && !name.toString().equals(last)
                        && (view.isClickable() || view instanceof TextView))
                    out.append(" [").append(last = name.toString().replace('\n', ' ')).append(']');
            }
        }
        return out.toString();
    }

    void report() {
        System.out.println(screen());
    }
}
