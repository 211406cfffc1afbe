package com.dorvanex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.OpenCVLoader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity implements SensorEventListener {
    /**
     * Correction parameters of one rendered preview frame, kept so the saved photo uses exactly
     * what the user saw; rotation is cloned so later writes to the caller's array cannot change
     * it. raw means no corrected copy is saved, and one is set by process() after construction.
     */
    static class Snapshot {
        double[] rotation; double yaw; boolean raw; boolean one;
        Snapshot(double[] r,double y,boolean p){rotation=r.clone();yaw=y;raw=p;}
    }
    /**
     * shown is the Snapshot of the frame currently displayed; pending is the one bound to the
     * capture in flight, cleared on the UI thread when save() finishes or the capture fails.
     */
    TextureView texture; ImageView corrected; Button shutter, lensButton; FrameLayout cameraScreen; Snapshot shown,pending;
    /**
     * modeTray, adjustRow and modeTrigger exist only after installCameraUi(), so every method
     * touching them checks for null first.
     */
    LinearLayout modeTray, adjustRow; Button modeTrigger; boolean modeTrayOpen=false;
    LinearLayout modes; TextView status,yawValue,note;
    /**
     * ui is created on the main thread and so runs on its looper; cameraThread carries the
     * repeating-request and ImageReader callbacks and is quit in onDestroy.
     */
    Handler ui=new Handler(); HandlerThread cameraThread; Handler cameraHandler;
    /**
     * One worker thread runs both process() and save(), so they never overlap and the detectors
     * and trackers are only advanced from that thread; a queued save waits behind any preview
     * frame already submitted.
     */
    ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * displayed is the bitmap the corrected view holds; it is recycled only after a newer one
     * replaces it.
     */
    CameraDevice camera; CameraCaptureSession session; ImageReader reader; Surface previewSurface; Bitmap displayed;
    LensCatalog lensCatalog; LensCatalog.Lens lens; SensorManager sensors;
    /**
     * Flags read across threads: active spans onResume to onPause; busy spans a shutter press
     * until save() ends or the capture fails; processing marks a preview frame in flight so tick
     * submits at most one; valid turns true once a frame for the current mode is displayed.
     * opening blocks a second openCamera while one is pending.
     */
    volatile boolean active=false,busy=false,processing=false,valid=false; boolean opening=false,gravityReady=false;
    /**
     * mode is the user's choice, detected the automatic one-point or two-point classification used
     * in "自动" mode. gx, gy and gz hold the filtered gravity vector, yaw the last usable horizontal
     * yaw, and manualYaw the user's nudge in radians. fxRatio and fyRatio are focal length over
     * the cropped sensor dimension, multiplied by a bitmap's width and height to give focal
     * lengths in pixels.
     */
    String mode="自动",detected="两点"; double gx=0,gy=9.8,gz=0,yaw=0,manualYaw=0,fxRatio=1,fyRatio=1,confidence=0;
    /**
     * orientation is the sensor orientation in degrees, defaulting to 90 until open() reads it;
     * lastPerspectiveCheck throttles the perspective log in process().
     */
    int stable=0,frameCount=0,orientation=90; double[] visualDelta={1,0,0,0,1,0,0,0,1}; Size previewSize,jpegSize; long lastPerspectiveCheck=0; String failure="";
    /**
     * These objects keep history across frames; switchLens() replaces the trackers and stabilizer
     * so one lens's history is not mixed with another's.
     */
    LineDetector detector=new LineDetector(); PreviewStabilizer stabilizer=new PreviewStabilizer();
    VerticalTracker verticalTracker=new VerticalTracker(); OnePointSmoother onePointSmoother=new OnePointSmoother();

    Button button(String t){Button b=new Button(this);b.setText(t);b.setTextColor(0xffe0e5db);b.setBackgroundTintList(ColorStateList.valueOf(0xff171b18));return b;}
    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, 18 dp gives 49.5 + 0.5, stored
     * as 50.
     */
    int dp(float v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}
    TextView text(String t,int s){TextView x=new TextView(this);x.setText(t);x.setTextSize(s);x.setTextColor(0xffcbd0ca);x.setGravity(Gravity.CENTER);return x;}
    /**
     * If OpenCV fails to load, onCreate returns before the camera thread and views exist; texture
     * and sensors stay null, so onPostCreate and onResume skip their camera work and only the
     * dialog remains.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     getWindow().setStatusBarColor(0xff000000); getWindow().setNavigationBarColor(0xff000000);
     if(!OpenCVLoader.initLocal()){new AlertDialog.Builder(this).setMessage("视觉引擎加载失败").setPositiveButton("关闭",(d,w)->finish()).show();return;}
     cameraThread=new HandlerThread("camera");cameraThread.start();cameraHandler=new Handler(cameraThread.getLooper());
     sensors=(SensorManager)getSystemService(SENSOR_SERVICE);
     LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.VERTICAL);r.setBackgroundColor(0xff000000);r.setFitsSystemWindows(true);setContentView(r);
     // The title takes all width left over by the settings button through its weight of 1.
     LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.addView(text("建筑相机",14),new LinearLayout.LayoutParams(0,dp(48),1));
     Button set=button("设置");set.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("拍摄设置").setMessage("严格矫正 · 自动裁切\n原始 JPEG 与矫正照片同时保存\n自动模式：一点 / 两点自动判断\n三点：保留原始透视\n\n识别不稳定时保留两点矫正。\n一点模式可用朝向按钮微调。").setPositiveButton("关闭",null).show());top.addView(set);r.addView(top);
     FrameLayout preview=new FrameLayout(this);r.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
     texture=new TextureView(this);FrameLayout.LayoutParams tlp=new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER);preview.addView(texture,tlp);
     // Sizes the texture to the largest box with the rotated sensor aspect: with a 4000x3000 JPEG
     // and orientation 90, ar is 0.75, so a 1080x1800 area gives w = min(1080, 1350) = 1080 and h
     // = 1440. Params are written only on change, so the relayout this triggers does not loop.
     preview.addOnLayoutChangeListener((vv,l,t,rr,bb,ol,ot,or,ob)->{
        if(jpegSize==null)return;
        float sensorW=(orientation==90||orientation==270)?jpegSize.getHeight():jpegSize.getWidth();
        float sensorH=(orientation==90||orientation==270)?jpegSize.getWidth():jpegSize.getHeight();
        float ar=sensorW/sensorH; int pw=preview.getWidth(), ph=preview.getHeight();
        int w=Math.min(pw,(int)(ph*ar)), h=(int)(w/ar);
        FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)texture.getLayoutParams();
        if(p.width!=w||p.height!=h){p.width=w;p.height=h;texture.setLayoutParams(p);}
     });
     // The corrected view sits above the texture through translationZ so the rendered bitmap
     // covers the raw preview, while the texture still provides the frames for getBitmap.
     corrected=new ImageView(this);corrected.setScaleType(ImageView.ScaleType.FIT_CENTER);corrected.setBackgroundColor(0xff000000);corrected.setTranslationZ(dp(2));
     preview.addView(corrected,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
     status=text("等待相机",12);r.addView(status,new LinearLayout.LayoutParams(MATCH_PARENT,dp(28)));
     modes=new LinearLayout(this);modes.setGravity(Gravity.CENTER);r.addView(modes);
     // Mode buttons do nothing while busy, so the mode cannot change between the shutter press and
     // the save; clearing valid blocks capture until a frame in the new mode has been shown.
     for(String m:new String[]{"自动","一点","两点","三点"}){Button b2=button(m);b2.setTextSize(13);modes.addView(b2,new LinearLayout.LayoutParams(0,dp(46),1));b2.setOnClickListener(v->{if(busy)return;mode=m;manualYaw=0;valid=false;refresh();});}
     LinearLayout bottom=new LinearLayout(this);bottom.setGravity(Gravity.CENTER);r.addView(bottom);
     // Switches to "一点" and nudges manualYaw by one degree; unlike adjustOrientation this does not
     // clear valid.
     Button left=button("−");left.setOnClickListener(v->{if(!busy){mode="一点";manualYaw-=Math.toRadians(1);refresh();}});bottom.addView(left,new LinearLayout.LayoutParams(dp(54),dp(54)));
     Button photos=button("相册");photos.setOnClickListener(v->PhotoGallery.show(this));bottom.addView(photos,new LinearLayout.LayoutParams(dp(66),dp(54)));
     shutter=button("●");shutter.setTextSize(32);shutter.setContentDescription("拍照");shutter.setOnClickListener(v->capture());bottom.addView(shutter,new LinearLayout.LayoutParams(dp(80),dp(76)));
     Button right=button("+");right.setOnClickListener(v->{if(!busy){mode="一点";manualYaw+=Math.toRadians(1);refresh();}});bottom.addView(right,new LinearLayout.LayoutParams(dp(54),dp(54)));
     note=text("严格矫正 · 保存原图 + 矫正照片",11);note.setPadding(0,dp(8),0,dp(16));r.addView(note);
     // The camera is opened once the surface texture exists, since configure() needs it; returning
     // true lets the view release the texture when destroyed.
     texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){public void onSurfaceTextureAvailable(SurfaceTexture s,int w,int h){open();}public boolean onSurfaceTextureDestroyed(SurfaceTexture s){return true;}public void onSurfaceTextureSizeChanged(SurfaceTexture s,int w,int h){}public void onSurfaceTextureUpdated(SurfaceTexture s){}});
     // Without the camera permission open() returns early; onRequestPermissionsResult retries it
     // when the permission is granted.
     refresh();if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.CAMERA},1);}
    /**
     * Posts to the UI thread so worker and camera callbacks can call it; toasts are skipped once
     * the activity is finishing.
     */
    void message(String m){ui.post(()->{if(!isFinishing())Toast.makeText(this,m,Toast.LENGTH_LONG).show();});}
    /**
     * Dims every mode button except the one whose text equals mode; it acts on whichever modes
     * container is current.
     */
    void refresh(){for(int i=0;i<modes.getChildCount();i++)modes.getChildAt(i).setAlpha(((Button)modes.getChildAt(i)).getText().equals(mode)?1f:.45f);}
    /**
     * Lets writeStream take a lambda that throws checked exceptions while writing.
     */
    interface Writer{void write(OutputStream o)throws Exception;}

    /* Full-screen camera UI; controls stay above the system navigation insets. */
    boolean uiInstalled = false;

    /**
     * Runs after onCreate; a null texture means onCreate stopped early, so the full-screen layout
     * is not installed.
     */
    @Override protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        if(!uiInstalled && texture != null) installCameraUi();
    }

    GradientDrawable fill(int color, float radius){
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    /**
     * The stroke is drawn on top of the fill from fill().
     */
    GradientDrawable outline(int fillColor, float radius, int strokeColor, int strokeWidth){
        GradientDrawable d = fill(fillColor, radius);
        d.setStroke(strokeWidth, strokeColor);
        return d;
    }

    /**
     * Zeroing minimum sizes and padding and removing the state list animator lets the button take
     * exactly its LayoutParams size without the default press elevation animation.
     */
    Button uiButton(String text, int fillColor, int textColor, float radius){
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(13);
        b.setTextColor(textColor);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(0);
        b.setMinHeight(0);
        b.setMinimumWidth(0);
        b.setMinimumHeight(0);
        b.setPadding(0,0,0,0);
        b.setIncludeFontPadding(false);
        b.setBackground(fill(fillColor, radius));
        b.setStateListAnimator(null);
        return b;
    }

    /**
     * Two layers form the shutter: a transparent disc with a 2 dp white ring, and a solid disc
     * inset 8 dp inside it; a 40 dp radius exceeds half of the 76 dp button, so both draw as
     * circles.
     */
    LayerDrawable shutterBackground(){
        GradientDrawable ring = outline(0x00000000, dp(40), 0xf2ffffff, dp(2));
        GradientDrawable centre = fill(0xfff7f8f5, dp(40));
        LayerDrawable layers = new LayerDrawable(new Drawable[]{ring, centre});
        int inset = dp(8);
        layers.setLayerInset(1, inset, inset, inset, inset);
        return layers;
    }

    /**
     * Same aspect fit as the onCreate listener, but measured against the texture's current parent;
     * it waits until jpegSize is known and the parent has a non-zero size.
     */
    void fitPreview(){
        if(texture == null || jpegSize == null || !(texture.getParent() instanceof FrameLayout)) return;
        FrameLayout screen = (FrameLayout) texture.getParent();
        int available_w = screen.getWidth(), available_h = screen.getHeight();
        if(available_w <= 0 || available_h <= 0) return;
        float sensorW = (orientation == 90 || orientation == 270) ? jpegSize.getHeight() : jpegSize.getWidth();
        float sensorH = (orientation == 90 || orientation == 270) ? jpegSize.getWidth() : jpegSize.getHeight();
        float ar = sensorW / sensorH;
        int w = Math.min(available_w, (int)(available_h * ar));
        int h = (int)(w / ar);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)texture.getLayoutParams();
        if(p.width != w || p.height != h){
            p.width = w;
            p.height = h;
            texture.setLayoutParams(p);
        }
    }

    /**
     * Moves the texture, the corrected view and the shutter out of the onCreate layout into a
     * full-screen FrameLayout; the shutter keeps its capture listener, while status and modes are
     * reassigned to new views, so refresh() and status updates then target the new layout.
     */
    void installCameraUi(){
        if(uiInstalled)return; uiInstalled=true;
        ViewGroup parent=(ViewGroup)texture.getParent();
        // A view must leave its old parent before it is added elsewhere, otherwise addView throws.
        parent.removeView(texture);
        parent.removeView(corrected);
        if(shutter.getParent() instanceof ViewGroup) ((ViewGroup)shutter.getParent()).removeView(shutter);

        getWindow().setStatusBarColor(0x00000000);
        getWindow().setNavigationBarColor(0xcc000000);
        // These flags let content draw behind the status and navigation bars; the insets listener
        // below pads the controls back out from under them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        cameraScreen=new FrameLayout(this);
        cameraScreen.setBackgroundColor(0xff000000);

        // Inner layer holding the preview; it receives the aspect-ratio fit.
        FrameLayout cameraLayer=new FrameLayout(this);
        cameraLayer.setBackgroundColor(0xff000000);
        cameraScreen.addView(cameraLayer,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        cameraLayer.addView(texture,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER));
        cameraLayer.addView(corrected,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER));
        // Tapping the preview closes the mode tray.
        cameraLayer.setOnClickListener(v -> hideModeTray());
        // Refits the preview each time this layer is laid out, since its size is only final after
        // layout and inset changes.
        cameraLayer.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->fitPreview());

        // Bottom gradient behind the controls, dark at the bottom and fading to clear 300 dp up.
        View shade=new View(this);
        GradientDrawable sg=new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xeb000000,0x98000000,0x00000000});
        shade.setBackground(sg);
        cameraScreen.addView(shade,new FrameLayout.LayoutParams(MATCH_PARENT,dp(300),Gravity.BOTTOM));

        LinearLayout top=new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        cameraScreen.addView(top,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP));
        LinearLayout titleRow=new LinearLayout(this);titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(dp(18),0,dp(14),0);
        titleRow.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xd9000000,0x00000000}));
        top.addView(titleRow,new LinearLayout.LayoutParams(MATCH_PARENT,dp(54)));
        TextView brand=text("Archicamera",16);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.setTextColor(0xfff6f7f3);
        brand.setLetterSpacing(0.04f);
        brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleRow.addView(brand,new LinearLayout.LayoutParams(0,dp(54),1));
        Button settings=uiButton("设置",0x24ffffff,0xfff4f5f2,dp(18));
        settings.setTextSize(12);
        settings.setOnClickListener(v->{hideModeTray();new AlertDialog.Builder(this)
                .setTitle("拍摄设置")
                .setMessage("严格矫正 · 自动裁切\n原始 JPEG 与矫正照片同时保存\n自动：识别一点 / 两点构图\n一点：微调朝向，保留纵深汇聚\n两点：保留横向汇聚\n三点：保存原始透视\n\n点击右上角模式按钮切换构图。")
                .setPositiveButton("关闭",null).show();});
        titleRow.addView(settings,new LinearLayout.LayoutParams(dp(66),dp(36)));

        LinearLayout meter=new LinearLayout(this);
        meter.setGravity(Gravity.CENTER_HORIZONTAL);
        meter.setPadding(0,dp(4),0,dp(8));
        top.addView(meter,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Replaces the status field so later status texts go to this pill instead of the old row.
        status=new TextView(this);
        status.setText("等待相机");
        status.setTextSize(11);
        status.setTextColor(0xfff5f6f2);
        status.setGravity(Gravity.CENTER);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setMaxWidth(dp(330));
        status.setPadding(dp(14),dp(7),dp(14),dp(7));
        status.setBackground(fill(0xa6000000,dp(16)));
        meter.addView(status,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));

        LinearLayout bar=new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);bar.setGravity(Gravity.CENTER_HORIZONTAL);
        bar.setPadding(dp(16),dp(10),dp(16),dp(14));
        cameraScreen.addView(bar,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM));

        // Orientation nudge controls; syncModeUi shows them only in "一点" mode.
        adjustRow=new LinearLayout(this);
        adjustRow.setGravity(Gravity.CENTER);
        adjustRow.setPadding(dp(4),dp(4),dp(4),dp(4));
        adjustRow.setBackground(fill(0xa6000000,dp(22)));
        Button minus=uiButton("−",0x24ffffff,0xfff5f6f2,dp(18));
        minus.setTextSize(20);
        minus.setOnClickListener(v->adjustOrientation(-1));
        adjustRow.addView(minus,new LinearLayout.LayoutParams(dp(36),dp(36)));
        yawValue=text("+0°",12);
        yawValue.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        yawValue.setTextColor(0xfff5f6f2);yawValue.setContentDescription("重置朝向微调");
        // Tapping the degree label resets the nudge to zero.
        yawValue.setOnClickListener(v->{manualYaw=0;syncModeUi();});
        adjustRow.addView(yawValue,new LinearLayout.LayoutParams(dp(72),dp(36)));
        Button plus=uiButton("+",0x24ffffff,0xfff5f6f2,dp(18));
        plus.setTextSize(18);
        plus.setOnClickListener(v->adjustOrientation(1));
        adjustRow.addView(plus,new LinearLayout.LayoutParams(dp(36),dp(36)));
        LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(44));
        ap.gravity=Gravity.CENTER_HORIZONTAL;ap.bottomMargin=dp(8);
        bar.addView(adjustRow,ap);

        // Label is rewritten in open() to match whichever lens is in use.
        lensButton=uiButton("1×  ▾",0xa6000000,0xfff5f6f2,dp(20));
        lensButton.setTextSize(13);lensButton.setContentDescription("切换广角和主摄");
        lensButton.setOnClickListener(v->selectLens());
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(100),dp(38));
        lp.gravity=Gravity.CENTER_HORIZONTAL;lp.bottomMargin=dp(8);
        bar.addView(lensButton,lp);

        // The tray starts gone, transparent and 8 dp low, the state showModeTray animates from.
        modeTray=new LinearLayout(this);
        modeTray.setGravity(Gravity.CENTER);
        modeTray.setPadding(dp(4),dp(4),dp(4),dp(4));
        modeTray.setBackground(fill(0xd9141614,dp(22)));
        modeTray.setVisibility(View.GONE);
        modeTray.setAlpha(0f);
        modeTray.setTranslationY(dp(8));
        bar.addView(modeTray,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));
        // Reassigns modes so refresh() and syncModeUi() style these tray buttons.
        modes=new LinearLayout(this);
        modes.setGravity(Gravity.CENTER);
        modeTray.addView(modes,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        for(String m:new String[]{"自动","一点","两点","三点"}){
            Button b=uiButton(m,0x00000000,0xfff5f6f2,dp(18));
            b.setTextSize(12);
            modes.addView(b,new LinearLayout.LayoutParams(0,dp(40),1));
            // Same guard and reset as the onCreate buttons, also restyling the buttons, closing
            // the tray and naming the new mode in the status line.
            b.setOnClickListener(v->{if(busy)return;mode=m;manualYaw=0;valid=false;refresh();syncModeUi();
                 hideModeTray();status.setText(m.equals("三点")?"三点 · 原始透视":"已切换 · "+m);});
        }

        // Gallery on the left, shutter in the centre, mode trigger on the right.
        FrameLayout captureStage=new FrameLayout(this);
        bar.addView(captureStage,new LinearLayout.LayoutParams(MATCH_PARENT,dp(88)));
        Button gallery=uiButton("相册",0x3dffffff,0xfff5f6f2,dp(27));
        gallery.setTextSize(11);
        gallery.setOnClickListener(v->{hideModeTray();PhotoGallery.show(this);});
        captureStage.addView(gallery,new FrameLayout.LayoutParams(dp(54),dp(54),Gravity.CENTER_VERTICAL|Gravity.LEFT));
        // Clearing the text and tint lets the layered ring background show unaltered.
        shutter.setText("");
        shutter.setAllCaps(false);
        shutter.setMinWidth(0);
        shutter.setMinHeight(0);
        shutter.setMinimumWidth(0);
        shutter.setMinimumHeight(0);
        shutter.setPadding(0,0,0,0);
        shutter.setBackgroundTintList(null);
        shutter.setBackground(shutterBackground());
        shutter.setContentDescription("拍照");
        shutter.setElevation(dp(6));
        captureStage.addView(shutter,new FrameLayout.LayoutParams(dp(76),dp(76),Gravity.CENTER));
        modeTrigger=uiButton(mode+"  ▾",0x3d000000,0xfff5f6f2,dp(19));
        modeTrigger.setTextSize(12);
        modeTrigger.setOnClickListener(v->{if(modeTrayOpen)hideModeTray();else showModeTray();});
        FrameLayout.LayoutParams modeTriggerParams=new FrameLayout.LayoutParams(dp(92),dp(38),Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        captureStage.addView(modeTrigger,modeTriggerParams);

        // Pads the top block by the status bar inset and the bottom bar by the navigation inset;
        // the bar's base padding is restated each time so repeated inset passes do not accumulate.
        cameraScreen.setOnApplyWindowInsetsListener((v,insets) -> {
            top.setPadding(0,insets.getSystemWindowInsetTop(),0,0);
            bar.setPadding(dp(16),dp(10),dp(16),dp(14)+insets.getSystemWindowInsetBottom());
            return insets;
        });

        setContentView(cameraScreen);
        refresh();syncModeUi();
        // Asks for a fresh inset dispatch so the listener runs for the new content view.
        cameraLayer.requestApplyInsets();
        fitPreview();
        // Retries the fit every 200 ms while jpegSize is still unknown, up to 51 runs (about ten
        // seconds), stopping after the first run that sees jpegSize or once the activity is
        // destroyed.
        final Runnable verifyFit = new Runnable(){int tries=0;public void run(){fitPreview();
            if(jpegSize==null && tries++<50 && !isDestroyed())ui.postDelayed(this,200);}};
        ui.postDelayed(verifyFit,200);
    }

    /**
     * Cancels a running hide and restarts from the hidden pose, so every open plays the same 160
     * ms fade and slide.
     */
    void showModeTray(){
        if(modeTray==null)return;
        modeTrayOpen=true;
        modeTray.animate().cancel();
        modeTray.setVisibility(View.VISIBLE);
        modeTray.setAlpha(0f);
        modeTray.setTranslationY(dp(8));
        modeTray.animate().alpha(1f).translationY(0f).setDuration(160).start();
        if(modeTrigger!=null)modeTrigger.setText(mode+"  ▴");
    }

    /**
     * The end action hides the tray only if it was not reopened during the 120 ms fade.
     */
    void hideModeTray(){
        if(modeTray==null||!modeTrayOpen)return;
        modeTrayOpen=false;
        modeTray.animate().cancel();
        modeTray.animate().alpha(0f).translationY(dp(8)).setDuration(120)
                .withEndAction(()->{if(!modeTrayOpen)modeTray.setVisibility(View.GONE);}).start();
        if(modeTrigger!=null)modeTrigger.setText(mode+"  ▾");
    }

    /**
     * The nudge is shown with a forced sign: three degrees reads "+3°" and zero reads "+0°".
     */
    void syncModeUi(){
        if(modeTrigger!=null)modeTrigger.setText(mode+(modeTrayOpen?"  ▴":"  ▾"));
        if(adjustRow!=null)adjustRow.setVisibility(mode.equals("一点")?View.VISIBLE:View.GONE);
        if(yawValue!=null)yawValue.setText(String.format(Locale.US,"%+.0f°",Math.toDegrees(manualYaw)));
        if(modes==null)return;
        for(int i=0;i<modes.getChildCount();i++){
            Button b=(Button)modes.getChildAt(i);
            boolean active=b.getText().toString().equals(mode);
            b.setBackground(fill(active?0xf2ffffff:0x00ffffff,dp(18)));
            b.setTextColor(active?0xff121412:0xfff5f6f2);
        }
    }

    /**
     * Any nudge forces "一点" mode and clears valid, so capture waits for a frame rendered with the
     * new yaw.
     */
    void adjustOrientation(int direction){
        if(busy)return;
        mode="一点";
        manualYaw+=Math.toRadians(direction);
        valid=false;
        refresh();
        syncModeUi();
    }

    /**
     * On refusal the user is offered the app's system settings page, because requestPermissions is
     * only called from onCreate.
     */
    @Override public void onRequestPermissionsResult(int code,String[] p,int[] r){super.onRequestPermissionsResult(code,p,r);if(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)open();else{status.setText("需要相机权限");new AlertDialog.Builder(this).setMessage("请允许相机权限以拍摄建筑照片").setPositiveButton("打开设置",(d,w)->startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())))).setNegativeButton("取消",null).show();}}
    /**
     * On API 30 and later, a lens with no physical id and a zoom range gets its zoom through
     * CONTROL_ZOOM_RATIO; a physical lens is reached through its physical camera stream instead.
     * selectLens waits for the camera, refuses while busy, and polls every 80 ms until no preview
     * frame is in flight before offering the choice.
     */
    void applyLensRequest(CaptureRequest.Builder b){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&lens!=null&&lens.physicalId==null&&lens.characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)!=null)b.set(CaptureRequest.CONTROL_ZOOM_RATIO,lens.zoom);}    void selectLens(){if(lensCatalog==null||opening||busy){message("请等待相机就绪");return;}if(lensCatalog.wide==null){message("系统未向此应用开放超广角镜头");return;}if(processing){ui.postDelayed(()->selectLens(),80);return;}new AlertDialog.Builder(this).setTitle("镜头").setSingleChoiceItems(new String[]{"广角","1× 主摄"},lens==lensCatalog.wide?0:1,(d,w)->{d.dismiss();switchLens(w);}).show();}
    /**
     * Waits for the in-flight frame because process() reads fxRatio and advances the trackers,
     * which this method resets. It then closes session, camera, reader and surface, switches lens,
     * and clears the per-lens tracking and yaw state before open() rebuilds everything.
     */
    void switchLens(int w){if(opening||busy)return;if(processing){ui.postDelayed(()->switchLens(w),80);return;}LensCatalog.Lens next=w==0?lensCatalog.wide:lensCatalog.main;if(next==lens)return;valid=false;shown=null;ui.removeCallbacks(tick);if(session!=null){session.close();session=null;}if(camera!=null){camera.close();camera=null;}if(reader!=null){reader.close();reader=null;}if(previewSurface!=null){previewSurface.release();previewSurface=null;}lens=next;verticalTracker=new VerticalTracker();onePointSmoother=new OnePointSmoother();stabilizer=new PreviewStabilizer();confidence=0;manualYaw=0;yaw=0;detected="两点";status.setText("正在切换镜头");open();}
    /**
     * Opens only while resumed, with no open pending, no camera held, an available texture and the
     * camera permission; any exception clears opening so a later call can retry.
     */
    void open(){if(!active||opening||camera!=null||!texture.isAvailable())return;if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)return;opening=true;try{CameraManager m=(CameraManager)getSystemService(CAMERA_SERVICE);
 // The lens catalog is discovered once and kept across lens switches and pauses.
 if(lensCatalog==null)lensCatalog=LensCatalog.discover(m,getExternalFilesDir(null));
 if(lens==null)lens=lensCatalog.main;
 String id=lens.cameraId; CameraCharacteristics c=lens.characteristics;
 if(lensButton!=null)lensButton.setText(lens==lensCatalog.wide?"广角  ▾":"1×  ▾");
 // The largest JPEG size by area becomes the capture size; the product is taken as long so large
 // sizes cannot overflow.
 orientation=c.get(CameraCharacteristics.SENSOR_ORIENTATION);jpegSize=Collections.max(Arrays.asList(c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG)),Comparator.comparingLong(s->(long)s.getWidth()*s.getHeight()));
        // Scores each preview size with aspect mismatch weighted by 1e8 so aspect dominates, then
        // by pixel-count distance from 1280x960: for 4:3, 1280x960 scores 0 and 1440x1080 scores
        // 326400, while 16:9 1280x720 costs about 44 million.
        double aspect=(double)jpegSize.getWidth()/jpegSize.getHeight();double best=Double.MAX_VALUE;for(Size s:c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class)){double score=Math.abs((double)s.getWidth()/s.getHeight()-aspect)*100000000+Math.abs(s.getWidth()*s.getHeight()-1280*960);if(score<best){previewSize=s;best=score;}}
        // Crops the physical sensor to the JPEG aspect, then divides the first focal length by the
        // cropped side matching each bitmap axis, sides swapped for a 90 or 270 sensor. With a
        // 6.4x4.8 mm sensor, 5.6 mm focal and orientation 90, fxRatio is about 1.167 and fyRatio
        // 0.875, so a 480x640 preview gets fx = fy = 560 px.
        float[] fl=c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);SizeF s=c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);double sensorAspect=s.getWidth()/s.getHeight(),w=s.getWidth(),h=s.getHeight();if(sensorAspect>aspect)w=h*aspect;else h=w/aspect;fxRatio=fl[0]/h;fyRatio=fl[0]/w;if(orientation==0||orientation==180){fxRatio=fl[0]/w;fyRatio=fl[0]/h;}
    // The lens zoom factor scales the effective focal length.
    fxRatio*=lens.zoom;fyRatio*=lens.zoom;
        // The listener copies the JPEG bytes and pairs them with whatever pending holds on
        // arrival; bytes with no pending snapshot are dropped. The image is closed in finally so
        // the two-image queue does not fill.
        if(reader!=null)reader.close();reader=ImageReader.newInstance(jpegSize.getWidth(),jpegSize.getHeight(),ImageFormat.JPEG,2);reader.setOnImageAvailableListener(r2->{Image im=null;try{im=r2.acquireNextImage();if(im!=null){ByteBuffer b=im.getPlanes()[0].getBuffer();byte[] bytes=new byte[b.remaining()];b.get(bytes);Snapshot fs=pending;if(fs!=null)worker.execute(()->save(bytes,fs));}}catch(Exception e){ui.post(()->{busy=false;pending=null;shutter.setEnabled(true);});message("拍照失败："+e.getMessage());}finally{if(im!=null)im.close();}},cameraHandler);
        // Callbacks run on the UI thread; a camera that opens after onPause is closed at once, and
        // a disconnect or error clears camera so open() can run again.
        m.openCamera(id,new CameraDevice.StateCallback(){public void onOpened(CameraDevice cam){opening=false;if(!active){cam.close();return;}camera=cam;configure();}public void onDisconnected(CameraDevice cam){opening=false;cam.close();camera=null;message("相机连接中断");}public void onError(CameraDevice cam,int e){opening=false;cam.close();camera=null;message("相机错误 "+e);}},ui);
    }catch(Exception e){opening=false;message(e.getMessage());}}
    /**
     * Sets the buffer to the preview size and, for a 90 or 270 sensor, maps the view onto the
     * swapped buffer rectangle, scales by the larger ratio so the view is covered, then rotates
     * about its centre. Once configured, the session repeats a preview request with continuous
     * autofocus, stabilization off and the lens zoom, and restarts tick.
     */
    void configure(){try{texture.requestLayout();texture.getSurfaceTexture().setDefaultBufferSize(previewSize.getWidth(),previewSize.getHeight());int vw=texture.getWidth(),vh=texture.getHeight();Matrix mx=new Matrix();RectF vr=new RectF(0,0,vw,vh);RectF br=new RectF(0,0,previewSize.getHeight(),previewSize.getWidth());br.offset(vr.centerX()-br.centerX(),vr.centerY()-br.centerY());if(orientation==90||orientation==270){mx.setRectToRect(vr,br,Matrix.ScaleToFit.FILL);float scale=Math.max((float)vh/previewSize.getHeight(),(float)vw/previewSize.getWidth());mx.postScale(scale,scale,vr.centerX(),vr.centerY());mx.postRotate(orientation==90?90:-90,vr.centerX(),vr.centerY());}else if(orientation==180)mx.postRotate(180,vw/2f,vh/2f);texture.setTransform(mx);previewSurface=new Surface(texture.getSurfaceTexture());CameraCaptureSession.StateCallback callback=new CameraCaptureSession.StateCallback(){public void onConfigured(CameraCaptureSession s){if(!active||camera==null){s.close();return;}session=s;try{CaptureRequest.Builder b=camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);b.addTarget(previewSurface);b.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);applyLensRequest(b);s.setRepeatingRequest(b.build(),null,cameraHandler);ui.removeCallbacks(tick);ui.post(tick);}catch(Exception e){message(e.getMessage());}}public void onConfigureFailed(CameraCaptureSession s){message("相机不支持此镜头的拍摄流组合");}};
        // A logical lens uses a plain two-surface session; a physical lens binds both outputs to
        // its physical id and runs session callbacks through the UI handler.
        if(lens.physicalId==null)camera.createCaptureSession(Arrays.asList(previewSurface,reader.getSurface()),callback,ui);
        else{OutputConfiguration po=new OutputConfiguration(previewSurface),ro=new OutputConfiguration(reader.getSurface());po.setPhysicalCameraId(lens.physicalId);ro.setPhysicalCameraId(lens.physicalId);camera.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,Arrays.asList(po,ro),r2->ui.post(r2),callback));}
    }catch(Exception e){message(e.getMessage());}}
    /**
     * Every 40 ms on the UI thread, submits at most one downscaled preview frame while idle: with
     * a 4000x3000 JPEG and orientation 90 the grab is 480x640. Gravity and mode are copied now
     * because the worker sees them later; the runnable reschedules itself even on skipped ticks.
     */
    final Runnable tick=new Runnable(){public void run(){if(!active)return;if(!processing&&!busy&&camera!=null&&texture.isAvailable()){processing=true;int sw=480;int sh=(int)Math.round(sw*(double)jpegSize.getWidth()/jpegSize.getHeight());if(orientation==0||orientation==180)sh=(int)Math.round(sw*(double)jpegSize.getHeight()/jpegSize.getWidth());Bitmap preview=texture.getBitmap(sw,sh);if(preview==null)processing=false;else{double[] g={gx,gy,gz};String md=mode;boolean reset=gravityReady;worker.execute(()->process(preview,g,md,reset));}}ui.postDelayed(this,40);}};
    /**
     * Runs on the worker; the src bitmap belongs to this call and is recycled on every path unless
     * it is the one displayed.
     */
    void process(Bitmap src,double[] g,String md,boolean reset){Bitmap out=null;try{String candidate=md;long frameTime=SystemClock.elapsedRealtime();
        // Focal lengths in pixels for this bitmap size, from the ratios computed in open().
        double fx=src.getWidth()*fxRatio,fy=src.getHeight()*fyRatio;
        stabilizer.update(g,yaw,frameTime);

        double[] vertical=detector.vertical(src,fx,fy);
        // leaning is true when the detected vertical's third component exceeds 0.16 times its
        // second in magnitude.
        boolean leaning=vertical!=null&&Math.abs(vertical[2]/vertical[1])>.16;
        // Three-point mode, or auto mode on a strongly tilted view, keeps the original perspective.
        boolean raw=md.equals("三点")||(md.equals("自动")&&leaning);
        // Until the tracker is ready the rotation stays identity, so early frames render
        // uncorrected.
        double[] fused=verticalTracker.update(vertical,frameTime);
        boolean ready=verticalTracker.ready();
        double[] rotation=ready?Geometry.level(fused[0],fused[1],fused[2]):new double[]{1,0,0,0,1,0,0,0,1};
        // Horizontal detection is levelled with this frame's own vertical when one was found,
        // otherwise with the tracked rotation.
        double[] frameLevel=vertical!=null?Geometry.level(vertical[0],vertical[1],vertical[2]):rotation;

        boolean horizontalUsable=false;
        if(!raw){
            // Skipped for raw frames; a horizontal result counts only with at least four lines and
            // confidence above 0.35, and yaw otherwise keeps the last usable value.
            LineDetector.Result horizontal=detector.detect(src,fx,fy,frameLevel);
            horizontalUsable=horizontal.lines>=4&&horizontal.confidence>.35;
            confidence=horizontal.confidence;
            if(horizontalUsable)yaw=horizontal.yaw;
            detected=stabilizer.classify(horizontal.yaw,horizontalUsable,frameTime);
            // Logs the perspective analysis at most once per 500 ms of frame time.
            if(frameTime-lastPerspectiveCheck>=500){lastPerspectiveCheck=frameTime;
                Log.d("ArchPerspective",String.format(Locale.US,"lines=%d confidence=%.3f yaw=%.1f mode=%s",
                        horizontal.lines,horizontal.confidence,Math.toDegrees(horizontal.yaw),detected));
            }
        }

        // In "自动" mode the stabilizer's classification decides between one-point and two-point
        // handling.
        if(md.equals("自动"))candidate=detected;
        boolean one=candidate.equals("一点");

        double orientationOffset;
        // One-point frames level with a smoothed vertical whose fourth element is the smoothed
        // yaw, plus the user's nudge; other modes reset the smoother so the next one-point session
        // starts fresh.
        if(one){
            double[] smoothed=onePointSmoother.update(vertical!=null?vertical:fused,yaw,frameTime);
            rotation=Geometry.level(smoothed[0],smoothed[1],smoothed[2]);
            orientationOffset=smoothed[3]+manualYaw;
        }else{
            onePointSmoother.reset();
            orientationOffset=0;
        }

        // The snapshot carries the exact rotation and yaw used for this render, so a capture saves
        // what was shown.
        Snapshot snap=new Snapshot(rotation,orientationOffset,raw);snap.one=one;
        out=Geometry.render(src,fx,fy,rotation,orientationOffset,raw);
        String suffix=one?(vertical!=null&&horizontalUsable?" · 横竖矫正":" · 正在跟踪横竖线"):(ready?" · 竖线矫正":" · 正在跟踪竖线");
        final Bitmap rendered=out;final String label=candidate;
        // On the UI thread, drops the result if the activity paused or the mode changed meanwhile;
        // otherwise swaps the displayed bitmap, recycling the old one only after the view holds
        // the new, and marks the view valid for capture.
        ui.post(()->{processing=false;if(!active||!mode.equals(md)){if(rendered!=src)rendered.recycle();src.recycle();return;}Bitmap old=displayed;displayed=rendered;corrected.setImageBitmap(rendered);shown=snap;valid=true;status.setText(raw?"三点 · 原始透视":(md.equals("自动")?"自动 · ":"")+label+suffix);if(old!=null&&old!=rendered)old.recycle();if(src!=rendered)src.recycle();});
}catch(Exception e){if(out!=null&&out!=src)out.recycle();src.recycle();final String error=e.getMessage();ui.post(()->{processing=false;valid=false;status.setText(error);});}}
    /**
     * Needs a displayed frame and a live session; pending takes shown so the save uses the
     * correction on screen. Only a failed capture clears busy here; success clears it through the
     * reader listener and save().
     */
    void capture(){if(busy||!valid||shown==null||camera==null||session==null){message("等待稳定取景后再拍摄");return;}busy=true;pending=shown;shutter.setEnabled(false);try{CaptureRequest.Builder b=camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);b.addTarget(reader.getSurface());b.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);b.set(CaptureRequest.JPEG_ORIENTATION,orientation);b.set(CaptureRequest.JPEG_QUALITY,(byte)97);b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);applyLensRequest(b);session.capture(b.build(),new CameraCaptureSession.CaptureCallback(){public void onCaptureFailed(CameraCaptureSession s,CaptureRequest r,CaptureFailure f){ui.post(()->{busy=false;shutter.setEnabled(true);message("拍摄失败，请重试");});}},cameraHandler);}catch(Exception e){busy=false;shutter.setEnabled(true);message(e.getMessage());}}
    /**
     * The bytes go to a temporary file only so ExifInterface can read the orientation, which is
     * then applied to the decoded bitmap: ROTATE_90 turns it 90 degrees so it is upright like the
     * preview.
     */
    void save(byte[] bytes,Snapshot fs){Bitmap outb=null;File temp=null;Bitmap original=null;try{temp=File.createTempFile("capture",".jpg",getCacheDir());try(FileOutputStream fo=new FileOutputStream(temp)){fo.write(bytes);}ExifInterface e=new ExifInterface(temp.getAbsolutePath());int r=0,o=e.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);if(o==ExifInterface.ORIENTATION_ROTATE_90)r=90;else if(o==ExifInterface.ORIENTATION_ROTATE_180)r=180;else if(o==ExifInterface.ORIENTATION_ROTATE_270)r=270;temp.delete();temp=null;original=BitmapFactory.decodeByteArray(bytes,0,bytes.length);if(original==null)throw new IOException("无法解码相机照片");if(r!=0){Matrix mx=new Matrix();mx.postRotate(r);Bitmap next=Bitmap.createBitmap(original,0,0,original.getWidth(),original.getHeight(),mx,true);if(next!=original)original.recycle();original=next;}
 String stamp=new SimpleDateFormat("yyyyMMdd_HHmmss_SSS",Locale.US).format(new Date());
 // The camera bytes are saved unchanged, keeping their EXIF data; the corrected copy follows only
 // for non-raw snapshots.
 writeBytes(bytes,"ARCH_"+stamp+"_original.jpg");
 // busy blocks switchLens, so fxRatio still belongs to the lens that took the photo. Catching
 // Throwable also reports out-of-memory failures, and finally re-enables the shutter on every
 // path.
 if(!fs.raw){outb=Geometry.render(original,original.getWidth()*fxRatio,original.getHeight()*fyRatio,fs.rotation,fs.yaw,false);final Bitmap finalBitmap=outb;writeStream("ARCH_"+stamp+"_corrected.jpg",stream->{if(!finalBitmap.compress(Bitmap.CompressFormat.JPEG,97,stream))throw new IOException("压缩失败");});}message("已保存原图"+(fs.raw?"":"与矫正照片"));}catch(Throwable e){if(temp!=null)temp.delete();message("保存未完成："+e.getMessage());}finally{if(outb!=null&&outb!=original)outb.recycle();if(original!=null)original.recycle();ui.post(()->{busy=false;pending=null;shutter.setEnabled(true);});}}
    void writeBytes(byte[] b,String name)throws Exception{writeStream(name,o->o.write(b));}
    /**
     * The entry is inserted with IS_PENDING set, so it stays hidden from other apps until fully
     * written, then cleared; a failed write deletes the entry before rethrowing.
     */
    void writeStream(String name,Writer w)throws Exception{ContentValues v=new ContentValues();v.put(MediaStore.Images.Media.DISPLAY_NAME,name);v.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");v.put(MediaStore.Images.Media.RELATIVE_PATH,Environment.DIRECTORY_PICTURES+"/Archicamera");v.put(MediaStore.Images.Media.IS_PENDING,1);Uri u=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,v);if(u==null)throw new IOException("图库不可写");try{try(OutputStream o=getContentResolver().openOutputStream(u)){w.write(o);}v.clear();v.put(MediaStore.Images.Media.IS_PENDING,0);getContentResolver().update(u,v,null,null);}catch(Exception e){getContentResolver().delete(u,null,null);throw e;}}
    /**
     * The first reading is taken whole; later ones are blended at 15 percent, with x negated each
     * time: from gx of 0, a reading of 1 gives gx = -0.15.
     */
    public void onSensorChanged(SensorEvent e){double ratio=gravityReady?.15:1;gx=gx*(1-ratio)-e.values[0]*ratio;gy=gy*(1-ratio)+e.values[1]*ratio;gz=gz*(1-ratio)+e.values[2]*ratio;gravityReady=true;}
    public void onAccuracyChanged(Sensor s,int a){}
    /**
     * Quitting safely lets already posted camera callbacks finish; the worker stops taking new
     * frames or saves.
     */
    @Override protected void onDestroy(){if(cameraThread!=null)cameraThread.quitSafely();worker.shutdown();super.onDestroy();}
    /**
     * The reader is kept while a capture is in flight so its JPEG can still be saved; open()
     * closes it when the camera opens again.
     */
    @Override protected void onPause(){active=false;valid=false;ui.removeCallbacks(tick);if(sensors!=null)sensors.unregisterListener(this);if(session!=null){session.close();session=null;}if(camera!=null){camera.close();camera=null;}if(reader!=null&&!busy){reader.close();reader=null;}if(previewSurface!=null){previewSurface.release();previewSurface=null;}super.onPause();}
    /**
     * Prefers the gravity sensor and falls back to the accelerometer; if the texture is not ready
     * yet, the surface listener opens the camera later.
     */
    @Override protected void onResume(){super.onResume();active=true;if(sensors!=null){Sensor s=sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);if(s==null)s=sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);if(s!=null)sensors.registerListener(this,s,SensorManager.SENSOR_DELAY_GAME);}if(texture!=null&&texture.isAvailable())open();}
}
