/*
 * Robolectric tests drive HomeActivity through the runtime permission request and its follow-up
 * dialogs, the live-monitor toggle, picking a backing track through a chooser, playback with
 * seeking and eject, and recording into the export dialog. Every controller created is kept in
 * started. This lets tearDown dismiss leftover popups and dialogs and then pause, stop and destroy
 * each activity. Engine state is read through EngineProbe. TestSupport.idle() and waitFor() let
 * posted UI work and timed playback catch up before assertions.
 */
package com.ixlavo.livemickaraoke;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import host.EngineProbe;
import host.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final List<ActivityController<HomeActivity>> started = new ArrayList<>();
    private HomeActivity a;

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        closeAll(started);
    }

    /**
     * Dismisses the latest popup and every shown dialog, and idles so their callbacks run. Only
     * then does it take each controller through pause, stop and destroy in creation order.
     */
    static void closeAll(List<ActivityController<HomeActivity>> started) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null) popup.dismiss();
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        TestSupport.idle();
        for (ActivityController<HomeActivity> c : started) c.pause().stop().destroy();
    }

    private void start() {
        ActivityController<HomeActivity> c = TestSupport.startHome();
        started.add(c);
        a = c.get();
    }

    /**
     * Builds the activity straight from the package's launch intent instead of through
     * TestSupport.startHome(). Callers expect the permission request to be left pending and answer
     * it themselves.
     */
    private HomeActivity launchWithoutPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        started.add(c);
        TestSupport.idle();
        return c.get();
    }

    /** Picks the Uri in the add-track chooser; returns the chooser request. */
    static ShadowActivity.IntentForResult pick(HomeActivity a, Uri uri) {
        // The chooser launch is recorded both as a for-result request and as a plain started
        // activity. The second read discards the latter so later started-activity checks do not
        // see it.
        a.findViewById(R.id.add_track_btn).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).getNextStartedActivity();
        // The picked Uri comes back as the data of an OK result, as a chooser would return it.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
        TestSupport.idle();
        return req;
    }

    /** Loads a WAV tone of the given length as the backing track; returns its engine track id. */
    static int load(HomeActivity a, int ms) throws Exception {
        // Writes a WAV of ms milliseconds into the files dir and picks it as a file Uri. The
        // returned id is the one the loaded player track holds.
        pick(a, Uri.fromFile(TestSupport.wav(new File(a.getFilesDir(), "song.wav"), ms)));
        return a.playerTrack.trackId;
    }

    /**
     * Clicks the given button of the most recent alert dialog, then idles so its posted work runs.
     */
    static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        TestSupport.idle();
    }

    private static void answer(HomeActivity a, int... results) {
        // Checks that the pending request is code 8412 for RECORD_AUDIO then
        // WRITE_EXTERNAL_STORAGE, and delivers results in that same order.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(8412, req.requestCode);
        assertEquals(Arrays.asList(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE), Arrays.asList(req.requestedPermissions));
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        TestSupport.idle();
    }

    @Test
    public void missingPermissionsAreAskedForAndGrantBindsViews() {
        a = launchWithoutPermissions();
        // Views stay unbound while the request is pending. Granting both binds them, and the live
        // button then reaches the engine.
        assertFalse(a.viewsBound);
        answer(a, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertTrue(a.viewsBound);
        a.liveBtn.performClick();
        assertTrue(EngineProbe.live());
    }

    @Test
    public void deniedPermissionsShowRationaleOrSettingsDialog() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        HomeActivity first = launchWithoutPermissions();
        // A result with no grant entries, as for an interrupted request, shows no dialog.
        first.onRequestPermissionsResult(8412, new String[]{RECORD_AUDIO}, new int[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the rationale flag set for RECORD_AUDIO, denying it shows the Ok dialog. Its
        // positive button issues a fresh request rather than finishing.
        answer(first, PERMISSION_DENIED, PERMISSION_GRANTED);
        assertTrue(message().contains("Click Ok to continue"));
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        button(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(asked, shadowOf(first).getLastRequestedPermission());
        assertFalse(first.isFinishing());
        // Denying the storage permission and choosing the negative button finishes the activity
        // without binding views.
        answer(first, PERMISSION_GRANTED, PERMISSION_DENIED);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        assertFalse(first.viewsBound);

        // Without the rationale flag, denying both shows the settings dialog, and its positive
        // button also finishes the activity.
        pm.setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        HomeActivity second = launchWithoutPermissions();
        answer(second, PERMISSION_DENIED, PERMISSION_DENIED);
        assertTrue(message().contains("Go to (Setting"));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void liveButtonTogglesMonitoring() {
        start();
        a.liveBtn.performClick();
        assertTrue(a.liveBtn.isOn);
        assertTrue(EngineProbe.live());
        a.liveBtn.performClick();
        assertFalse(a.liveBtn.isOn);
        assertFalse(EngineProbe.live());
    }

    @Test
    public void micMeterFollowsTheSilentMonitorTrack() throws Exception {
        start();
        // Monitor updates overwrite the meter value: 0.7 set by hand must fall back to 0 within
        // 2000 ms.
        a.peakMeter.setValue(0.7f);
        assertEquals(0.7f, a.peakMeter.value, 0);
        TestSupport.waitFor(() -> a.peakMeter.value == 0, 2000);
    }

    @Test
    public void pickedTrackLoadsIntoThePlayer() throws Exception {
        start();
        File song = TestSupport.wav(new File(a.getFilesDir(), "song.wav"), 3000);
        ShadowActivity.IntentForResult req = pick(a, MediaStoreProvider.instance.uriFor(song.getPath()));
        assertEquals(41241, req.requestCode);
        Intent get = req.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("audio/*", get.getType());
        assertEquals("song.wav", a.trackTitleText.getText().toString());
        // The 3000 ms tone shows a total of 00:03.
        assertEquals("00:03", a.totalText.getText().toString());
        assertEquals(View.VISIBLE, a.playerHolder.getVisibility());
        assertEquals(View.GONE, a.addTrackHolder.getVisibility());
        // A freshly loaded track plays at engine volume 1.
        assertEquals(1f, EngineProbe.volume(a.playerTrack.trackId), 0);
    }

    @Test
    public void unusableTracksToastAndLeaveThePlayerEmpty() throws Exception {
        start();
        // A text file with a .wav name fails with the load toast. A media Uri that no scanned file
        // backs fails with the import toast instead.
        File text = new File(a.getFilesDir(), "notes.wav");
        try (FileWriter w = new FileWriter(text)) {
            w.write("not audio");
        }
        pick(a, Uri.fromFile(text));
        assertEquals("Unable to load track", ShadowToast.getTextOfLatestToast());
        pick(a, Uri.parse("content://media/external/audio/media/999"));
        assertEquals("Unable to import File. \nTry other options", ShadowToast.getTextOfLatestToast());
        // Cancelling the chooser returns no data and leaves the add-track panel showing.
        a.findViewById(R.id.add_track_btn).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(a.trackLoaded);
        assertEquals(View.VISIBLE, a.addTrackHolder.getVisibility());
    }

    @Test
    public void playerPlaysPausesSeeksAndEjects() throws Exception {
        start();
        int id = load(a, 3000);
        a.playBtn.performClick();
        // Seek progress is a percentage of the duration: 1000 of 3000 ms is 33.
        TestSupport.waitFor(() -> a.elapsedText.getText().toString().equals("00:01"), 3000);
        assertEquals(33, a.playerSeekBar.getProgress());
        a.playBtn.performClick();
        assertFalse(a.playBtn.isOn);
        // Progress 80 seeks to 0.8 × 3000 = 2400 ms, shown as 00:02 while paused.
        a.playerSeekBar.setProgress(80);
        shadowOf(a.playerSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(a.playerSeekBar);
        assertEquals("00:02", a.elapsedText.getText().toString());
        // longer than the 0.6 s left: a player still running would have reached the end
        long until = System.currentTimeMillis() + 1000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > until, 3000);
        assertEquals("00:02", a.elapsedText.getText().toString());
        a.playBtn.performClick();
        // the end comes 0.6 s after the seek point, not 2 s or more after the pause point
        TestSupport.waitFor(() -> !a.playBtn.isOn, 1800);
        // Reaching the end turns play off and rewinds both the time and the seek bar to zero.
        assertEquals("00:00", a.elapsedText.getText().toString());
        assertEquals(0, a.playerSeekBar.getProgress());

        a.ejectBtn.performClick();
        assertEquals(View.GONE, a.playerHolder.getVisibility());
        assertEquals(View.VISIBLE, a.addTrackHolder.getVisibility());
        // EngineProbe reports -1 for the ejected track id.
        assertEquals(-1f, EngineProbe.volume(id), 0);
    }

    @Test
    public void trackEndStopsRecordingAndRewinds() throws Exception {
        start();
        load(a, 1000);
        // Recording starts playback of the loaded track and locks the seek bar. Eject is ignored
        // meanwhile, so the track stays loaded.
        a.recordBtn.performClick();
        assertTrue(a.playBtn.isOn);
        assertFalse(a.playerSeekBar.isEnabled());
        a.ejectBtn.performClick();
        assertTrue(a.trackLoaded);
        // When the 1000 ms track ends, recording stops and the player rewinds. The export dialog
        // then opens with its music section shown.
        TestSupport.waitFor(() -> a.exportDialog != null && a.exportDialog.isShowing(), 4000);
        assertFalse(a.recording);
        assertFalse(a.recordBtn.isOn);
        assertFalse(a.playBtn.isOn);
        assertEquals("00:00", a.elapsedText.getText().toString());
        assertEquals(0, a.playerSeekBar.getProgress());
        assertTrue(a.playerSeekBar.isEnabled());
        assertEquals(View.VISIBLE, a.exportDialog.findViewById(R.id.export_lay_music_section).getVisibility());
    }

    @Test
    public void recordButtonRecordsAndOpensExport() throws Exception {
        start();
        a.recordBtn.performClick();
        // The recording name is the start time in yyyy-MM-dd-HH-mm-ss form, here checked to within
        // 3 s of now.
        long at = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(a.recordName).getTime();
        assertEquals(System.currentTimeMillis(), at, 3000);
        assertEquals(View.VISIBLE, a.statusText.getVisibility());
        // While recording, the status text counts elapsed time.
        TestSupport.waitFor(() -> a.statusText.getText().toString().equals("00:01"), 3000);
        a.recordBtn.performClick();
        assertEquals(View.INVISIBLE, a.statusText.getVisibility());
        assertTrue(a.exportDialog.isShowing());
        // With no track loaded, the export dialog hides its music section.
        assertEquals(View.GONE, a.exportDialog.findViewById(R.id.export_lay_music_section).getVisibility());
        // About a second of recording leaves the data file above 44 + 44100 = 44144 bytes.
        assertTrue(new File(HomeActivity.tempDir, a.recordName + ".data").length() > 44 + 44100);
    }
}
