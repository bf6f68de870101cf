/*
 * Robolectric tests cover LMPlayerActivity, which lists recordings under Music/LiveMicKaraoke on
 * external storage newest first. For each row it offers a player dialog, sharing, opening with
 * another app, rename and delete. Recordings are written with TestSupport.wav, backdated and
 * passed to MediaScannerConnection. open() rebuilds the activity and waits until both the adapter
 * and the RecyclerView hold the expected number of rows. One test lowers Build.VERSION.SDK_INT to
 * 28, and tearDown sets it back to 35 after destroying the activity.
 */
package com.ixlavo.livemickaraoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import app.effects.PlayButtonListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * The folder the activity is expected to list; files elsewhere must not appear.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Music/LiveMicKaraoke");
    private ActivityController<LMPlayerActivity> c;
    private LMPlayerActivity a;

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        if (c != null) c.pause().stop().destroy();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * Backdates the file by ageSec seconds, which fixes its place in the newest-first order, then
     * asks the media scanner to index it.
     */
    private File rec(File d, String name, long ageSec, int ms) throws Exception {
        File f = TestSupport.wav(new File(d, name), ms);
        f.setLastModified(System.currentTimeMillis() - ageSec * 1000);
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{f.getPath()}, null, null);
        return f;
    }

    private void open(int rows) throws Exception {
        // Any earlier activity is destroyed first, so only one instance is alive.
        if (c != null) c.pause().stop().destroy();
        c = Robolectric.buildActivity(LMPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), LMPlayerActivity.class)).setup();
        a = c.get();
        // The list fills in later, so the wait covers both the adapter count and the laid-out
        // children.
        TestSupport.waitFor(() -> a.adapter.getItemCount() == rows && a.recyclerView.getChildCount() == rows, 5000);
    }

    private View row(int i, int id) {
        return a.recyclerView.getChildAt(i).findViewById(id);
    }

    private String title(int i) {
        return ((TextView) row(i, R.id.playlist_item_title)).getText().toString();
    }

    /**
     * Opens row 0's overflow popup, clicks the item and checks that the popup closed itself.
     */
    private void menu(int item) {
        row(0, R.id.playlist_item_menu_btn).performClick();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        p.getContentView().findViewById(item).performClick();
        assertFalse(p.isShowing());
        TestSupport.idle();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    /** The Uri is the app's FileProvider Uri for the file. */
    private void assertProviderServes(File f, Uri u) {
        // Besides the authority, the provider must answer a query for the Uri with the file's
        // exact size.
        assertEquals("com.ixlavo.livemickaraoke.provider", u.getAuthority());
        Cursor q = a.getContentResolver().query(u, null, null, null, null);
        assertTrue(q.moveToFirst());
        assertEquals(f.length(), q.getLong(q.getColumnIndex(OpenableColumns.SIZE)));
        q.close();
    }

    @Test
    public void listsRecordingsNewestFirstOrEmptyView() throws Exception {
        // A file in the sibling Music/Other folder is not listed, so the list is empty.
        rec(new File(dir.getParentFile(), "Other"), "elsewhere.wav", 0, 100);
        open(0);
        // The layout starts with the empty view shown: hide it to see the list update show it again.
        a.emptyView.setVisibility(View.GONE);
        TestSupport.waitFor(() -> a.emptyView.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, a.recyclerView.getVisibility());
        // Back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // Ages of 300, 100 and 200 s make c.wav newest, then a.wav, then b.wav, whatever the
        // creation order.
        rec(dir, "b.wav", 300, 100);
        rec(dir, "c.wav", 100, 100);
        rec(dir, "a.wav", 200, 100);
        open(3);
        assertEquals(View.VISIBLE, a.recyclerView.getVisibility());
        assertEquals(View.GONE, a.emptyView.getVisibility());
        assertEquals("c.wav a.wav b.wav", title(0) + " " + title(1) + " " + title(2));
        // The adapter item keeps the file's absolute path.
        assertEquals(new File(dir, "a.wav").getPath(), a.adapter.items.get(1).path);
        a.findViewById(R.id.player_lay_back_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void playerDialogPlaysPausesSeeksCompletesAndReleases() throws Exception {
        rec(dir, "take.wav", 0, 5000);
        open(1);
        row(0, R.id.playlist_item_play_btn).performClick();
        TestSupport.idle();
        AlertDialog d = a.playerDialog;
        assertTrue(d.isShowing());
        assertEquals("take", ((TextView) d.findViewById(R.id.player_title)).getText().toString());
        LMImageBtn play = d.findViewById(R.id.player_play_btn);
        SeekBar seek = d.findViewById(R.id.player_seek);
        TextView time = d.findViewById(R.id.player_time_elapsed);
        // The play button's listener owns the MediaPlayer. The shadow needs an explicit prepared
        // callback before play works.
        MediaPlayer mp = ((PlayButtonListener) shadowOf(play).getOnClickListener()).mediaPlayer;
        shadowOf(mp).invokePreparedListener();

        play.performClick();
        assertEquals(State.STARTED, shadowOf(mp).getState());
        TestSupport.waitFor(() -> seek.getProgress() > 0, 5000);
        // Progress is a percentage of 5000 ms, so every 20 points is one second. For example,
        // progress 30 means 1500 ms and shows 00:01.
        assertEquals("00:0" + seek.getProgress() / 20, time.getText().toString());
        play.performClick();
        assertEquals(State.PAUSED, shadowOf(mp).getState());
        assertFalse(play.isOn);

        // Progress 98 maps to 0.98 × 5000 = 4900 ms once tracking stops.
        seek.setProgress(98);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        TestSupport.idle();
        assertEquals(4900, mp.getCurrentPosition());
        // From 4900 ms the player completes, turns the button off and resets the seek bar. A
        // further click restarts playback.
        play.performClick();
        TestSupport.waitFor(() -> !play.isOn, 5000);
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(mp).getState());
        assertEquals(0, seek.getProgress());
        play.performClick();
        TestSupport.waitFor(() -> seek.getProgress() > 0, 5000);

        // Dismissing the dialog releases the player, leaving it in END.
        d.dismiss();
        TestSupport.idle();
        assertEquals(State.END, shadowOf(mp).getState());
    }

    @Test
    public void sharesWhenAnAppTakesItAndOpensWithChooser() throws Exception {
        File f = rec(dir, "take.wav", 0, 100);
        open(1);
        row(0, R.id.playlist_item_share_btn).performClick();
        // With no app handling ACTION_SEND for audio, sharing starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Registering one handler lets the share go out directly as ACTION_SEND, not through a
        // chooser.
        ComponentName app = new ComponentName("org.example.share", "org.example.share.Send");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "audio/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, filter);
        row(0, R.id.playlist_item_share_btn).performClick();
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is the row's Uri, typed audio/x-wav, with read access granted.
        assertEquals(a.adapter.items.get(0).uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("audio/x-wav", send.getType());
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Details opens a chooser around ACTION_VIEW whose data is a provider Uri for the file.
        menu(R.id.playlist_menu_item_details);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertProviderServes(f, view.getData());
    }

    @Test
    public void renamesThenDeletesAfterConfirm() throws Exception {
        File f = rec(dir, "take.wav", 0, 100);
        File renamed = new File(dir, "song.wav");
        open(1);
        menu(R.id.playlist_menu_item_rename);
        LinearLayout box = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        EditText name = (EditText) box.getChildAt(0);
        // The rename box is prefilled with the name minus its extension, and the .wav extension is
        // kept on rename.
        assertEquals("take", name.getText().toString());
        name.setText("song");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(f.exists());
        assertTrue(renamed.exists());
        TestSupport.idle();
        assertEquals("song.wav", title(0));

        // Negative on the delete prompt keeps the file and the row; positive removes both.
        menu(R.id.playlist_menu_item_delete);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(renamed.exists());
        assertEquals(1, a.adapter.getItemCount());
        menu(R.id.playlist_menu_item_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(renamed.exists());
        assertEquals(0, a.adapter.getItemCount());
    }

    @Test
    public void beforeQListsTheFolderAndSharesThroughTheProvider() throws Exception {
        // With SDK_INT 28, below Android Q, the activity lists the folder directly.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // A folder path that cannot be listed shows the empty view.
        TestSupport.wav(dir, 100);
        open(0);
        assertEquals(View.VISIBLE, a.emptyView.getVisibility());
        assertTrue(dir.delete());

        File f = TestSupport.wav(new File(dir, "take.wav"), 100);
        open(1);
        row(0, R.id.playlist_item_share_btn).performClick();
        // On this path, sharing goes through a chooser even with no handler registered, and the
        // stream is a provider Uri.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertProviderServes(f, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void renameAndDeleteOfAFileRemovedElsewhereKeepTheAppRunning() throws Exception {
        rec(dir, "take.wav", 0, 100);
        open(1);
        // The file is removed through the resolver before any action runs. Rename and delete must
        // still complete, and the list ends up empty.
        a.getContentResolver().delete(a.adapter.items.get(0).uri, null, null);
        menu(R.id.playlist_menu_item_rename);
        ((EditText) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).setText("song");
        answer(AlertDialog.BUTTON_POSITIVE);
        menu(R.id.playlist_menu_item_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, a.adapter.getItemCount());
        // A device's resolver throws on a null Uri; Robolectric's records it.
        ShadowContentResolver r = shadowOf(a.getContentResolver());
        assertFalse(r.getDeletedUris().contains(null));
        assertTrue(r.getUpdateStatements().stream().allMatch(u -> u.getUri() != null));
    }
}
