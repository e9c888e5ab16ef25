package com.talnotor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part: mvn -q test -Dtest=AppLauncher -Durl='LINK' [-Ddebug=true] grants the
 * permissions, gives the device one front camera, starts MainActivity with the link and prints the
 * visible texts of the first screen after loading, top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        Config.ENABLE_DEBUG_MODE = Boolean.getBoolean("debug");
        grantPermissions();
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = start(System.getProperty("url")).get();
        for (String text : visibleTexts(activity)) {
            System.out.println(text);
        }
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    public static void addCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(Camera.getNumberOfCameras(), info);
    }

    /** Builds MainActivity with the link as its Intent's data and waits for its first screen. */
    public static ActivityController<MainActivity> start(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> overlay(controller.get()).getChildCount() > 0);
        return controller;
    }

    public static ViewGroup overlay(MainActivity activity) {
        return activity.findViewById(R.id.overlay);
    }

    /** Runs the main looper until the condition holds; AsyncTasks end on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown texts of the current screen, ordered by their top, then their left. */
    public static List<String> visibleTexts(MainActivity activity) {
        List<TextView> views = new ArrayList<>();
        collect(overlay(activity), views);
        views.sort((a, b) -> offset(a, true) != offset(b, true)
                ? Integer.compare(offset(a, true), offset(b, true))
                : Integer.compare(offset(a, false), offset(b, false)));
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static void collect(View view, List<TextView> into) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** The view's top (or left) within the screen, from the margins the screens lay out by. */
    private static int offset(View view, boolean top) {
        int sum = 0;
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                sum += top ? params.topMargin : params.leftMargin;
            }
        }
        return sum;
    }
}
