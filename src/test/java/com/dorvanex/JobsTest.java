package com.dorvanex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dorvanex.phone.CameraStandIn;
import com.dorvanex.phone.Phone;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Preview.class, CameraStandIn.Reader.class, CameraStandIn.Session.class})
public class JobsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** A façade photographed tilted up: dark vertical edges converging towards the top. */
    File building() throws Exception {
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xffd8d4c8);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xff202020);
        p.setStrokeWidth(8);
        for (int i = 0; i <= 6; i++) {
            float bottom = 60 + i * 80, top = 300 + (bottom - 300) * 0.8f;
            c.drawLine(bottom, 780, top, 20, p);
        }
        for (int i = 0; i < 8; i++) c.drawLine(60, 120 + i * 85, 540, 130 + i * 83, p);
        File file = temp.newFile("building.png");
        try (FileOutputStream out = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }

    @Test public void start() throws Exception {
        Phone phone = Phone.start(building(), temp.newFolder("photos"), true, false);
        System.out.println(phone.screen());
        phone.waitFor(3000);
        System.out.println(phone.screen());
        phone.command("tap 拍照");
        phone.waitFor(3000);
        System.out.println(phone.screen());
        phone.command("tap 相册");
        phone.waitFor(1000);
        System.out.println(phone.screen());
    }
}
