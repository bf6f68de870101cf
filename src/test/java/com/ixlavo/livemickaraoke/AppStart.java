/*
 * Boots the app's launcher activity under Robolectric, accepts whatever permissions it asks for
 * and saves the rendered home screen. The steps run in a fixed order: install the host parts,
 * build the activity from the package's launch intent, grant and deliver the result, drain the
 * main looper, draw the decor view into a bitmap, then pause, stop and destroy the activity.
 */
package com.ixlavo.livemickaraoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import host.HostParts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README: mvn test -Dtest=AppStart). Robolectric is the host: it creates
 * LiveMicApp from the manifest; this launches the launcher activity, answers the permission
 * prompt with Allow and writes a PNG of the screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HostParts.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        HomeActivity activity = controller.get();

        // If setup requested no permissions, prompt is null and the test fails here.
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow application first makes later permission checks agree with the
        // result delivered next.
        shadowOf(app).grantPermissions(prompt.requestedPermissions);
        int[] granted = new int[prompt.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, granted);
        // Idling runs the work the permission callback posted before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so setup must already have laid out the
        // window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }
}
