/*
 * Drives the app end to end under Robolectric: each test starts a Phone on a picture of a drawn
 * building, sends it text commands such as tap, drag, pinch, type and back, and then checks the
 * status line, screen text, toasts, started intents and the JPEG files written under a temporary
 * photos folder. building draws the scene, picture and addPhoto put it where the camera and the
 * media store read it, and topOverBottom turns a bitmap into one number for how strongly its
 * verticals converge, so a correction can be checked by value. start must run before saved,
 * because start creates the photos folder that saved lists. Tests wait with waitFor between
 * commands so that background work can settle.
 */
package com.dorvanex;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvanex.phone.CameraStandIn;
import com.dorvanex.phone.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One short test a job of ../shared/JOBS.md, each through MainActivity as the start runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Preview.class, CameraStandIn.Reader.class, CameraStandIn.Session.class})
public class JobsTest {
    // Each test gets a fresh folder. newFolder throws if the name already exists, so start can run
    // only once per test.
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    // Root that saved lists from; it stays null until start assigns it.
    File photos;

    /** A façade photographed tilted up: dark verticals converging towards the top (top width 0.8
     *  of the bottom's) crossed by eight floor lines, or a blank wall. */
    static Bitmap building(boolean blank) {
        // The 600×800 size is relied on elsewhere: stroke scales by 600 and 800, and the capture
        // and editor tests assert these dimensions on saved files.
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xffd8d4c8);
        // A blank wall has no lines, which gives auto-correct nothing to straighten.
        if (blank) return b;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xff202020);
        p.setStrokeWidth(8);
        // Seven verticals with bottoms at x = 60, 140, … 540 on y 780, each pulled towards x 300
        // by 0.8 at y 20. For example, bottom 60 gives top 300 − 240·0.8 = 108, and bottom 540
        // gives 492. These are the guide strokes the editor tests draw.
        for (int i = 0; i <= 6; i++) {
            float bottom = 60 + i * 80;
            c.drawLine(bottom, 780, 300 + (bottom - 300) * 0.8f, 20, p);
        }
        // Eight floor lines, each dropping from y 120 + 85i on the left to 130 + 83i on the right,
        // so that they are not exactly level.
        for (int i = 0; i < 8; i++) c.drawLine(60, 120 + i * 85, 540, 130 + i * 83, p);
        return b;
    }

    // PNG at quality 100 is lossless, so the camera receives the drawn pixels unchanged.
    File picture(boolean blank) throws Exception {
        File file = temp.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            building(blank).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // Tests pass grant false to reach the camera-permission path and mainOnly true to leave out
    // the wide lens.
    Phone start(boolean grant, boolean mainOnly) throws Exception {
        photos = temp.newFolder("photos");
        return Phone.start(picture(false), photos, grant, mainOnly);
    }

    /** A started phone whose live view has settled on a correction. */
    Phone live() throws Exception {
        Phone phone = start(true, false);
        phone.waitFor(2500);
        return phone;
    }

    static Activity activity(Phone phone) {
        // Reads the Phone's private field "activity" by reflection to reach the started activity
        // for shadows and fields.
        return ReflectionHelpers.getField(phone, "activity");
    }

    static String text(View view) {
        // Throws ClassCastException if the view found is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /** Width of the verticals near the top over their width near the bottom: rows crossing
     *  five or more dark lines are the ones between floors. */
    static double topOverBottom(Bitmap b) {
        // Each kept entry is {y, distance between the first and last dark-run centres in that
        // row}.
        List<double[]> rows = new ArrayList<>();
        int[] row = new int[b.getWidth()];
        for (int y = 0; y < b.getHeight(); y++) {
            b.getPixels(row, 0, b.getWidth(), 0, y, b.getWidth(), 1);
            List<Integer> centres = new ArrayList<>();
            int start = -1;
            // Runs to row.length inclusive so that a dark run touching the right edge is still
            // closed and counted.
            for (int x = 0; x <= row.length; x++) {
                boolean dark = x < row.length && (row[x] & 0xff) < 110;
                if (dark && start < 0) start = x;
                if (!dark && start >= 0) { centres.add((start + x) / 2); start = -1; }
            }
            // A row on a floor line is dark across most of its width and merges into one or two
            // runs, so only rows between floors reach five centres. If no row qualifies,
            // rows.get(0) below throws IndexOutOfBoundsException.
            if (centres.size() >= 5) rows.add(new double[]{y, centres.get(centres.size() - 1) - centres.get(0)});
        }
        // Averages the first and last tenth of the kept rows, with at least one row each. For
        // example, 600 kept rows gives 60 at each end. On the drawn scene the spans are about 384
        // at the top and 480 at the bottom, so the ratio is about 0.8.
        int n = Math.max(1, rows.size() / 10);
        double top = 0, bottom = 0;
        for (int i = 0; i < n; i++) { top += rows.get(i)[1]; bottom += rows.get(rows.size() - 1 - i)[1]; }
        return top / bottom;
    }

    File[] saved(String folder) {
        // listFiles returns null when the folder does not exist, and the filter keeps only .jpg
        // names.
        File[] files = new File(photos, "Pictures/" + folder).listFiles((dir, name) -> name.endsWith(".jpg"));
        if (files == null) return new File[0];
        // Sorting by path puts "_corrected" before "_original" for the same stem, because 'c'
        // sorts before 'o'. captureSavesOriginalAndCorrected relies on this order for files[0] and
        // files[1].
        Arrays.sort(files);
        return files;
    }

    /** Puts the building (or a blank wall) in the media store as a saved capture. */
    void addPhoto(String name) throws Exception {
        addPhoto(name, false);
    }

    void addPhoto(String name, boolean blank) throws Exception {
        // IS_PENDING 0 makes the entry visible at once. The gallery test later deletes the file it
        // expects at photos/Pictures/Archicamera to leave an entry that cannot be decoded.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Archicamera");
        v.put(MediaStore.Images.Media.IS_PENDING, 0);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            building(blank).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The editor open on one saved photo. */
    Phone editor() throws Exception {
        // Leaves the gallery holding exactly this one photo, so the "编辑照片" tap opens it.
        Phone phone = start(true, false);
        addPhoto("ARCH_1_original.jpg");
        phone.command("tap 相册");
        phone.waitFor(800);
        phone.command("tap 编辑照片");
        phone.waitFor(1500);
        return phone;
    }

    /** Drags along a line given in photo pixels on the editor's canvas. */
    static void stroke(Phone phone, float x1, float y1, float x2, float y2) throws Exception {
        View canvas = phone.find("EditorView");
        // The canvas fits the 600×800 photo with one scale and centres it. For example, a
        // 1080×1920 view gives scale min(1.8, 2.4) = 1.8, left 0 and top (1920 − 1440)/2 = 240, so
        // photo point (60, 780) becomes the fractions 0.1 and 0.856.
        float scale = Math.min(canvas.getWidth() / 600f, canvas.getHeight() / 800f);
        float left = (canvas.getWidth() - 600 * scale) / 2, top = (canvas.getHeight() - 800 * scale) / 2;
        // Locale.US keeps a dot as the decimal separator, so the drag command's numbers parse the
        // same under any default locale.
        phone.command(String.format(java.util.Locale.US, "drag EditorView %f %f %f %f",
                (left + x1 * scale) / canvas.getWidth(), (top + y1 * scale) / canvas.getHeight(),
                (left + x2 * scale) / canvas.getWidth(), (top + y2 * scale) / canvas.getHeight()));
    }

    @Test public void startShowsTheCameraScreen() throws Exception {
        Phone phone = start(true, false);
        // OpenCV's native library must load in these tests; later image checks depend on it.
        assertTrue(OpenCVLoader.initLocal());
        for (String name : new String[]{"Archicamera", "设置", "1×  ▾", "自动  ▾", "相册", "拍照"})
            assertNotNull(name, phone.find(name));
        phone.waitFor(1500);
        assertTrue(phone.status(), phone.status().startsWith("自动 ·"));
    }

    @Test public void grantedPermissionOpensTheCatalogedCamera() throws Exception {
        Phone phone = start(true, false);
        // With permission granted, the app writes its lens catalogue to camera-lenses.txt in its
        // external files folder. With both back cameras present, the catalogue must name a main
        // lens and must not report the wide lens as none.
        File log = new File(activity(phone).getExternalFilesDir(null), "camera-lenses.txt");
        assertTrue(log.exists());
        String catalog = new String(java.nio.file.Files.readAllBytes(log.toPath()));
        assertTrue(catalog, catalog.contains("selected main=") && !catalog.contains("wide=none"));
    }

    @Test public void deniedPermissionOffersTheSettingsPage() throws Exception {
        Phone phone = start(false, false);
        assertEquals("需要相机权限", phone.status());
        phone.command("tap 打开设置");
        // The settings button must start the app-details settings page for this package, not
        // merely show something.
        Intent next = shadowOf(activity(phone)).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:com.dorvanex", next.getDataString());
    }

    @Test public void liveViewShowsTheCorrectedFrame() throws Exception {
        Phone phone = live();
        phone.command("tap 自动  ▾");
        phone.command("tap 两点");
        phone.waitFor(1500);
        assertEquals("两点 · 竖线矫正", phone.status());
        // Reads the activity's "corrected" ImageView. A value above 0.9, compared with about 0.8
        // as drawn, shows that the live view straightens the verticals.
        ImageView corrected = ReflectionHelpers.getField(activity(phone), "corrected");
        Bitmap shown = ((BitmapDrawable) corrected.getDrawable()).getBitmap();
        assertTrue(topOverBottom(shown) > 0.9);
    }

    @Test public void modeTraySetsTheModeStatusAndButton() throws Exception {
        Phone phone = live();
        phone.command("tap 自动  ▾");
        phone.command("tap 三点");
        // Three-point keeps the raw perspective, and the tray button takes the chosen mode's
        // label.
        assertEquals("三点 · 原始透视", phone.status());
        assertNotNull(phone.find("三点  ▾"));
        phone.command("tap 三点  ▾");
        phone.command("tap 两点");
        assertTrue(phone.status(), phone.status().contains("两点"));
        assertNotNull(phone.find("两点  ▾"));
    }

    @Test public void onePointYawStepsAndResets() throws Exception {
        Phone phone = live();
        phone.command("tap 自动  ▾");
        phone.command("tap 一点");
        // Each "+" or "−" tap moves the yaw by 1°, shown with its sign on the reset button. From
        // +1, two "−" taps give −1, and reset returns to +0. Leaving one-point mode removes the
        // "+" control.
        phone.command("tap +");
        assertEquals("+1°", text(phone.find("重置朝向微调")));
        phone.command("tap −");
        phone.command("tap −");
        assertEquals("-1°", text(phone.find("重置朝向微调")));
        phone.command("tap 重置朝向微调");
        assertEquals("+0°", text(phone.find("重置朝向微调")));
        phone.command("tap 一点  ▾");
        phone.command("tap 两点");
        assertNull(phone.find("+"));
    }

    /** Opens the lens dialog, chooses once, and waits until the lens button shows the choice. */
    static void lens(Phone phone, String choice, String button) throws Exception {
        phone.command("tap 切换广角和主摄");
        // Polls for up to 30 × 100 ms = 3 s. A timeout does not fail here; the caller's assertion
        // catches it.
        for (int i = 0; i < 30 && phone.find(choice) == null; i++) phone.waitFor(100);
        phone.command("tap " + choice);
        for (int i = 0; i < 30 && !button.equals(text(phone.find("切换广角和主摄"))); i++) phone.waitFor(100);
    }

    @Test public void lensSwitchesToWideAndBack() throws Exception {
        Phone phone = live();
        lens(phone, "广角", "广角  ▾");
        assertEquals("广角  ▾", text(phone.find("切换广角和主摄")));
        phone.waitFor(1000);
        assertTrue(phone.status(), phone.status().contains("矫正"));
        lens(phone, "1× 主摄", "1×  ▾");
        assertEquals("1×  ▾", text(phone.find("切换广角和主摄")));
    }

    @Test public void lensSwitchWithoutWideLensSaysSo() throws Exception {
        // Only the main camera is installed, so the lens button reports via a toast that the wide
        // lens is not available.
        Phone phone = start(true, true);
        phone.waitFor(500);
        phone.command("tap 切换广角和主摄");
        assertEquals("系统未向此应用开放超广角镜头", ShadowToast.getTextOfLatestToast());
    }

    @Test public void settingsShowsTheShootingDialog() throws Exception {
        Phone phone = start(true, false);
        phone.command("tap 设置");
        assertTrue(phone.screen(), phone.screen().contains("title=拍摄设置"));
    }

    @Test public void captureSavesOriginalAndCorrected() throws Exception {
        Phone phone = start(true, false);
        phone.command("tap 拍照");
        // A tap before the live view has settled only shows this toast; the count of 2 below shows
        // that it saved nothing.
        assertEquals("等待稳定取景后再拍摄", ShadowToast.getTextOfLatestToast());
        phone.command("tap 自动  ▾");
        phone.command("tap 两点");
        phone.waitFor(2500);
        phone.command("tap 拍照");
        phone.waitFor(3000);
        File[] files = saved("Archicamera");
        // Two-point mode saves the corrected and the original frame. After sorting, files[0] is
        // the corrected one and files[1] the original, which keeps the picture's 600×800 size and
        // its convergence below 0.85.
        assertEquals(2, files.length);
        assertTrue(files[0].getName().matches("ARCH_\\d{8}_\\d{6}_\\d{3}_corrected\\.jpg"));
        Bitmap original = BitmapFactory.decodeFile(files[1].getPath());
        assertEquals(600, original.getWidth());
        assertEquals(800, original.getHeight());
        assertTrue(topOverBottom(original) < 0.85);
        assertTrue(topOverBottom(BitmapFactory.decodeFile(files[0].getPath())) > 0.9);
    }

    @Test public void captureInThreePointSavesTheOriginalOnly() throws Exception {
        Phone phone = start(true, false);
        phone.command("tap 自动  ▾");
        phone.command("tap 三点");
        phone.waitFor(2000);
        phone.command("tap 拍照");
        phone.waitFor(3000);
        File[] files = saved("Archicamera");
        // Three-point mode saves only the untouched original.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_original.jpg"));
    }

    @Test public void galleryListsNewestFirstPagesAndZooms() throws Exception {
        Phone phone = start(true, false);
        phone.command("tap 相册");
        // An empty gallery shows the page counter [00/00].
        assertTrue(phone.screen(), phone.screen().contains("[00/00]"));
        phone.command("back");
        addPhoto("ARCH_1_original.jpg");
        addPhoto("ARCH_1_corrected.jpg");
        phone.command("tap 相册");
        // The entry added last is listed first. A leftward drag from 0.8 to 0.2 of the width pages
        // to the second entry.
        assertTrue(phone.screen(), phone.screen().contains("[矫正成片] [编辑照片] [01/02]"));
        phone.command("drag ZoomImageView 0.8 0.5 0.2 0.5");
        assertTrue(phone.screen(), phone.screen().contains("[原图] [编辑照片] [02/02]"));
        ZoomImageView image = (ZoomImageView) phone.find("ZoomImageView");
        // A pinch zooms in, and each double tap toggles between zoomed and unzoomed.
        phone.command("pinch ZoomImageView 2");
        assertTrue(image.isZoomed());
        phone.command("doubletap ZoomImageView");
        assertFalse(image.isZoomed());
        phone.command("doubletap ZoomImageView");
        assertTrue(image.isZoomed());
    }

    @Test public void gallerySwipeTowardsAPhotoThatCannotOpenBouncesBack() throws Exception {
        Phone phone = start(true, false);
        addPhoto("ARCH_1_original.jpg");
        // Deleting the file behind the media store's back leaves an entry that cannot be opened.
        // The swipe towards it must return to the corrected photo, which the editor can still
        // open.
        new File(photos, "Pictures/Archicamera/ARCH_1_original.jpg").delete();
        addPhoto("ARCH_1_corrected.jpg");
        phone.command("tap 相册");
        phone.waitFor(800);
        phone.command("drag ZoomImageView 0.8 0.5 0.2 0.5");
        phone.command("tap 编辑照片");
        phone.waitFor(1500);
        assertNotNull(phone.find("EditorView"));
    }

    @Test public void editorMarksUndoAndAskBeforeClosing() throws Exception {
        Phone phone = editor();
        View undo = phone.find("撤销");
        assertFalse(undo.isEnabled());
        phone.command("tap 画笔");
        stroke(phone, 100, 100, 400, 500);
        assertTrue(undo.isEnabled());
        phone.command("tap 撤销");
        assertFalse(undo.isEnabled());
        phone.command("tap 文字");
        phone.command("tap EditorView");
        // Typing only spaces adds no text mark, so undo stays disabled after "添加文字".
        phone.command("type    ");
        phone.command("tap 添加文字");
        assertFalse(undo.isEnabled());
        phone.command("tap 箭头");
        stroke(phone, 100, 700, 400, 600);
        phone.command("tap 透视");
        // With a mark present, perspective correction is refused until the marks are undone, and
        // closing with edits asks for confirmation first.
        assertEquals("请先撤销标注，再进行透视矫正", ShadowToast.getTextOfLatestToast());
        phone.command("tap 关闭");
        assertTrue(phone.screen(), phone.screen().contains("title=放弃编辑？"));
    }

    @Test public void editorGuidesStraightenConvergingVerticals() throws Exception {
        Phone phone = editor();
        phone.command("tap 透视");
        phone.command("tap 竖向");
        // Guides trace the outermost drawn verticals, 60→108 and 540→492. After correction, the
        // saved copy must come within 0.93 of parallel.
        stroke(phone, 60, 780, 108, 20);
        stroke(phone, 540, 780, 492, 20);
        phone.waitFor(1500);
        phone.command("tap 保存副本");
        phone.waitFor(2000);
        File[] edited = saved("Alphacamera");
        assertEquals(1, edited.length);
        assertTrue(topOverBottom(BitmapFactory.decodeFile(edited[0].getPath())) > 0.93);
    }

    @Test public void editorUndoTakesGuidesThenMarksThenTheCorrection() throws Exception {
        Phone phone = editor();
        phone.command("tap 透视");
        phone.command("tap 竖向");
        stroke(phone, 60, 780, 108, 20);
        // The screen text counts the vertical guides out of two, and undo removes the last guide
        // drawn.
        assertTrue(phone.screen(), phone.screen().contains("竖线 · 1/2]"));
        phone.command("tap 撤销");
        assertTrue(phone.screen(), phone.screen().contains("竖线 · 0/2]"));
        stroke(phone, 60, 780, 108, 20);
        stroke(phone, 540, 780, 492, 20);
        phone.waitFor(1500);
        phone.command("tap 画笔");
        stroke(phone, 100, 100, 400, 500);
        View undo = phone.find("撤销");
        // After a correction and one brush mark, the first undo removes the mark while the
        // correction keeps undo enabled. The second undo takes the correction and disables undo.
        phone.command("tap 撤销");
        assertTrue(undo.isEnabled());
        phone.command("tap 撤销");
        assertFalse(undo.isEnabled());
    }

    @Test public void editorAutoCorrectStraightensOrSaysItCannot() throws Exception {
        Phone phone = editor();
        phone.command("tap 自动矫正");
        phone.waitFor(2500);
        phone.command("tap 保存副本");
        phone.waitFor(2000);
        assertTrue(topOverBottom(BitmapFactory.decodeFile(saved("Alphacamera")[0].getPath())) > 0.93);
        phone.command("tap 关闭");
        phone.command("back");
        // A blank wall has no lines, so auto-correct must report that it cannot straighten and
        // point to the perspective guides instead.
        addPhoto("ARCH_2_original.jpg", true);
        phone.command("tap 相册");
        phone.waitFor(800);
        phone.command("tap 编辑照片");
        phone.waitFor(1500);
        phone.command("tap 自动矫正");
        phone.waitFor(2500);
        assertTrue(phone.screen(), phone.screen().contains("请改用透视参考线]"));
    }

    @Test public void editorSaveIsListedFirstAsEdited() throws Exception {
        Phone phone = editor();
        phone.command("tap 马赛克");
        stroke(phone, 100, 100, 300, 300);
        phone.command("tap 保存副本");
        phone.waitFor(2000);
        File[] edited = saved("Alphacamera");
        assertEquals(1, edited.length);
        // The saved copy is named ARCH_<digits>_edited.jpg and keeps the full 600-pixel width. The
        // gallery then lists it first, labelled as edited, among two entries.
        assertTrue(edited[0].getName().matches("ARCH_\\d+_edited\\.jpg"));
        assertEquals(600, BitmapFactory.decodeFile(edited[0].getPath()).getWidth());
        assertTrue(phone.screen(), phone.screen().contains("[已编辑] [编辑照片] [01/02]"));
    }
}
