package com.ixlavo.livemickaraoke;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.effects.AppUtils;
import app.effects.BillingManager;
import app.effects.PreferenceHolder;

import host.HostParts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: a fresh process state, the host parts, WAV files, the main looper. */
public final class TestSupport {

    /** What a new process starts with; Robolectric keeps static fields between tests. */
    public static void newProcess() {
        AppUtils.enabled = false;
        // Dropping the instances keeps the previous test's objects out of this one.
        BillingManager.instance = null;
        PreferenceHolder.instance = null;
        // FileProvider keeps each authority's roots, which lie in the previous test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Runs after the resets, so this test gets its own MediaStore provider and media info.
        HostParts.install();
    }

    /** HomeActivity as the launcher starts it, with both permissions already allowed. */
    public static ActivityController<HomeActivity> startHome() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, so the activity finds both permissions allowed when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds: for work
     * done on other threads and delayed posts.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition met on the last pass
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            Thread.sleep(20);
        }
    }

    /** A 16-bit mono 44.1 kHz WAV file of a 440 Hz tone. */
    public static File wav(File file, int ms) throws IOException {
        int rate = 44100;
        // 1000 ms gives 44100 frames; rate * ms overflows int past 48695 ms.
        int frames = rate * ms / 1000;
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // DataOutputStream writes big-endian, but WAV fields are little-endian, hence every
            // reverseBytes.
            out.writeBytes("RIFF");
            // The 36 header bytes after this field plus the data: 88236 for 1000 ms.
            out.writeInt(Integer.reverseBytes(36 + frames * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            // Byte rate 88200 and block align 2 follow from one channel of 2-byte samples.
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(frames * 2));
            for (int i = 0; i < frames; i++) {
                out.writeShort(Short.reverseBytes((short) (12000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
        return file;
    }
}
