/*
 * Robolectric tests of the export dialog that opens after a recording. They check that its volume,
 * sync, preview and seek controls reach the two native export tracks and that each fx button
 * targets its own track. They also cover cancelling, saving WAV for free users and saving MP3 only
 * with Pro. record() taps record twice around a wait for one second, and save() waits for the
 * player list activity to start.
 */
package com.ixlavo.livemickaraoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.effects.AppUtils;

import host.EngineProbe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private ActivityController<HomeActivity> c;
    private HomeActivity a;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        c = TestSupport.startHome();
        a = c.get();
    }

    @After
    public void tearDown() {
        HomeScreenTest.closeAll(Arrays.asList(c));
    }

    /** Records a little over a second; returns the export dialog. */
    private AlertDialog record() throws Exception {
        a.recordBtn.performClick();
        // Waiting for 00:01 makes the recording at least one second long, which the WAV size check
        // relies on.
        TestSupport.waitFor(() -> a.statusText.getText().toString().equals("00:01"), 3000);
        a.recordBtn.performClick();
        TestSupport.idle();
        assertTrue(a.exportDialog.isShowing());
        return a.exportDialog;
    }

    private static void dismissPopup() {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
    }

    /** Saves with the button and waits for the player list to be started; returns its intent. */
    private Intent save(AlertDialog d, int button) throws Exception {
        d.findViewById(button).performClick();
        // The progress dialog shows at once and is gone by the time the player list starts.
        assertTrue(a.exportProgressDialog.isShowing());
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        assertFalse(a.exportProgressDialog.isShowing());
        assertFalse(d.isShowing());
        assertEquals("Saving... (100%)", a.exportProgress.statusLabel.getText().toString());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LMPlayerActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private File saved(String ext) {
        return new File(Environment.getExternalStorageDirectory(), "Music/LiveMicKaraoke/" + a.recordName + ext);
    }

    @Test
    public void dialogControlsReachTheExportTracks() throws Exception {
        HomeScreenTest.load(a, 3000);
        a.fxBtn.performClick();
        RecyclerView monitor = EffectsTest.popup();
        EffectsTest.add(monitor, 1231);
        EffectsTest.add(monitor, 1234);
        HomeScreenTest.button(DialogInterface.BUTTON_POSITIVE);
        dismissPopup();
        // Threads are recorded before recording starts, so the final check can spot Timer threads
        // that the export dialog started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AlertDialog d = record();
        // The voice track takes the latest id from AppUtils.nextId, and the music track takes the
        // id just before it.
        int voice = AppUtils.lastId;
        int music = voice - 1;

        ((SeekBar) d.findViewById(R.id.export_lay_music_volume)).setProgress(40);
        ((SeekBar) d.findViewById(R.id.export_lay_voice_volume)).setProgress(70);
        // Progress 40 and 70 give volumes 0.4 and 0.7, so the bar's percentage is scaled by 1/100.
        assertEquals(0.4f, EngineProbe.volume(music), 1e-6f);
        assertEquals(0.7f, EngineProbe.volume(voice), 1e-6f);
        ((SeekBar) d.findViewById(R.id.export_lay_sync_seekbar)).setProgress(620);
        assertEquals("120 ms", ((TextView) d.findViewById(R.id.export_lay_sync_value)).getText().toString());
        assertEquals(120, EngineProbe.sync(voice));

        LMImageBtn play = d.findViewById(R.id.export_lay_play_btn);
        SeekBar overall = d.findViewById(R.id.export_lay_overall_seek);
        play.performClick();
        TestSupport.waitFor(() -> overall.getProgress() > 0, 3000);
        play.performClick();
        assertFalse(play.isOn);
        // Each seek calls the slider's listener by hand, since setProgress alone does not call
        // onStopTrackingTouch.
        for (int at : new int[]{0, 50}) {
            overall.setProgress(at);
            shadowOf(overall).getOnSeekBarChangeListener().onStopTrackingTouch(overall);
            // the music recorded along is heard from the start of the recording
            assertEquals(at > 0, JNIHelper.getPeakValue(music)[0] > 0);
        }
        play.performClick();
        // Left playing, the preview reaches the end, turns itself off and rewinds the slider to 0.
        TestSupport.waitFor(() -> !play.isOn, 3000);
        assertEquals(0, overall.getProgress());

        d.findViewById(R.id.export_lay_voice_fx).performClick();
        // The voice panel copies the monitor chain: 1231 is kept, the demo 1234 is left out, and
        // the add item comes first here.
        assertEquals(Arrays.asList(-1, 1231), EffectsTest.ids(EffectsTest.popup()));
        assertArrayEquals(new float[]{0.3f, 1, 1, 1, 0, 0, 0, 0}, EngineProbe.effect(voice, 1231), 1e-6f);
        assertNull(EngineProbe.effect(voice, 1234));
        dismissPopup();
        d.findViewById(R.id.export_lay_music_fx).performClick();
        EffectsTest.add(EffectsTest.popup(), 1230);
        // An effect added from the music button lands on the music track only.
        assertNotNull(EngineProbe.effect(music, 1230));
        assertNull(EngineProbe.effect(voice, 1230));
        dismissPopup();

        d.findViewById(R.id.export_lay_cancel).performClick();
        TestSupport.idle();
        assertFalse(d.isShowing());
        // Cancel removes both export tracks, and EngineProbe reports volume -1 for each of them.
        assertEquals(-1f, EngineProbe.volume(voice), 0);
        assertEquals(-1f, EngineProbe.volume(music), 0);
        // the export tracks' timers end with the dialog
        TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .allMatch(t -> before.contains(t) || !t.getName().startsWith("Timer-")), 3000);
    }

    @Test
    public void saveWavWritesTheMixAndOpensTheList() throws Exception {
        Intent list = save(record(), R.id.export_lay_save_wav);
        // A free user's save asks the list activity to show an ad.
        assertTrue(list.getBooleanExtra("showAd", false));
        // The file must exceed a 44-byte header plus 44100 * 2 bytes, which is one second of
        // two-byte samples at 44100 per second.
        assertTrue(saved(".wav").length() > 44 + 44100 * 2);
    }

    @Test
    public void saveMp3IsForProUsersOnly() throws Exception {
        AlertDialog d = record();
        d.findViewById(R.id.export_lay_save_mp3).performClick();
        TestSupport.idle();
        assertEquals("Go Pro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(a.exportProgressDialog);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Setting enabled directly lets the same dialog save MP3, and the list intent then carries
        // no ad extra.
        AppUtils.enabled = true;
        Intent list = save(d, R.id.export_lay_save_mp3);
        assertFalse(list.hasExtra("showAd"));
        assertTrue(saved(".mp3").length() > 44);
    }
}
