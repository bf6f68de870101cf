/*
 * Runs the main screen of a live-microphone karaoke app: it asks for recording and storage
 * permissions, then starts a native audio engine through JNIHelper, a live monitor track and an
 * optional backing track picked by the user. The record button starts a native recording; stopping
 * it opens an export dialog that loads the recorded voice and music files, copies the current
 * effects onto them and wires mixing listeners. startExport then runs an ExportTask on its own
 * thread and reports progress through changeProgress. Pro status comes from stored purchase
 * records and a purchase-history check, and onDestroy releases timers, native tracks and the
 * temporary folder.
 */
package com.ixlavo.livemickaraoke;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.effects.AppUtils;
import app.effects.BillingManager;
import app.effects.DismissClickListener;
import app.effects.ElapsedTimer;
import app.effects.ElapsedTimerTask;
import app.effects.EffectDialog;
import app.effects.EffectPanel;
import app.effects.ExportTask;
import app.effects.FileUtils;
import app.effects.InterstitialAdLoader;
import app.effects.ModeClickListener;
import app.effects.NetworkMonitor;
import app.effects.OptionClickListener;
import app.effects.PlayToggleListener;
import app.effects.PreferenceHolder;
import app.effects.PurchaseHistoryListener;
import app.effects.SeekPlayerListener;
import app.effects.SyncSeekListener;
import app.effects.TrackClickListener;
import app.effects.TrackDismissListener;
import app.effects.VolumeChangeListener;
import app.effects.model.PurchaseRecord;
import app.effects.model.SkuRecord;

import c.d.b.a.a.w.b.g1;
import c.d.b.a.h.a.at;
import c.d.b.a.h.a.du;
import c.d.b.a.h.a.je0;
import c.d.b.a.h.a.jq;
import c.d.b.a.h.a.lu;
import c.d.b.a.h.a.q40;
import c.d.b.a.h.a.v40;
import c.d.b.a.h.a.xs;
import c.d.b.a.h.a.ys;
import c.d.b.a.h.a.zs;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends AppCompatActivity {
    /**
     * Folder for recordings, set by initViews to a ".temp" folder under the app's files directory;
     * static so the export code can build paths from it. It is null until initViews has run.
     */
    public static String tempDir;
    public LinearLayout addTrackHolder;
    public LinearLayout playerHolder;
    public TextView elapsedText;
    public TextView totalText;
    public TextView trackTitleText;
    public TextView statusText;
    public LMImageBtn playBtn;
    public LMImageBtn ejectBtn;
    public LMImageBtn recordBtn;
    public LMImageBtn liveBtn;
    public LMImageBtn fxBtn;
    public LMImageBtn playerFxBtn;
    public LMImageBtn menuBtn;
    public MicrphonePeakMeter peakMeter;
    public AppCompatSeekBar playerSeekBar;
    /**
     * Reset to 0 whenever a recording stops.
     */
    public long recordTimeMillis = 0;
    public AlertDialog exportDialog;
    /**
     * True only between a successful track import and an eject; recording and export use it to
     * decide whether a music track takes part.
     */
    public boolean trackLoaded = false;
    /**
     * Set at the start of toggleRecord's start branch and cleared in its stop branch; eject is
     * ignored while it is true.
     */
    public boolean recording = false;
    /**
     * Base name of the current recording, built from the start time; the export dialog opens files
     * named after it, so it must not change between start and stop.
     */
    public String recordName;
    public Timer peakTimer;
    public Timer recordTimer;
    public ElapsedTimer playerTrack;
    public ElapsedTimer monitorTrack;
    /**
     * Set only once initViews runs; onDestroy checks it before touching native tracks, the engine
     * or the network receiver, which exist only after that point.
     */
    public boolean viewsBound = false;
    public NetworkMonitor networkMonitor;

    static {
        // Loads the native library when the class is first initialised, so it is in place before
        // any instance method runs.
        System.loadLibrary("LiveMic");
    }

    /**
     * One listener shared by every button bound in initViews; it switches on the view id, so a new
     * button needs both a case here and a setOnClickListener call there.
     */
    public final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.live_btn:
                    // Each button keeps its own on/off state; the new state is the opposite of the
                    // current one and is sent to the engine right after the button shows it.
                    boolean liveOn = !liveBtn.isOn;
                    liveBtn.setOnOff(liveOn);
                    JNIHelper.setLivePlayback(liveOn);
                    break;
                case R.id.menu_btn:
                    startActivity(new Intent(HomeActivity.this, LMPlayerActivity.class));
                    break;
                case R.id.add_track_btn:
                    // Asks any app that can open local audio content; the result comes back to
                    // onActivityResult with request code 41241, which must match the check there.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("audio/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    try {
                        startActivityForResult(Intent.createChooser(i, "Select audio file"), 41241);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(HomeActivity.this, "Unable to load file.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.player_fx_btn:
                    playerTrack.showPopup(playerFxBtn);
                    break;
                case R.id.fx_btn:
                    monitorTrack.showPopup(fxBtn);
                    break;
                case R.id.play_btn:
                    boolean playOn = !playBtn.isOn;
                    playBtn.setOnOff(playOn);
                    // Keeps the player's running flag in step with the button so its tick handling
                    // matches what the engine was told.
                    playerTrack.running = playOn;
                    // event 0 starts or pauses the player
                    JNIHelper.playerEvent(playerTrack.trackId, 0, playOn ? 1 : 0);
                    break;
                case R.id.record_btn:
                    toggleRecord(HomeActivity.this);
                    break;
                case R.id.eject_btn:
                    // Removing the backing track mid-recording would leave the recording without
                    // its music, so eject does nothing until recording stops.
                    if (recording)
                        return;
                    setPlayerVisible(false);
                    if (playBtn.isOn)
                        playBtn.setOnOff(false);
                    // Stops the player's timer, then removes the native track, then drops the
                    // reference, so no tick can reach a track that is already gone.
                    playerTrack.stop();
                    JNIHelper.removeTrack(playerTrack.trackId);
                    playerTrack = null;
                    playerSeekBar.setProgress(0);
                    elapsedText.setText("00:00");
                    totalText.setText("00:00");
                    trackLoaded = false;
                    break;
            }
        }
    };

    /**
     * Static and driven entirely through the activity passed in; the record button,
     * nativeTrackEndCalled and other classes call it. The start branch begins a native recording
     * and a one-second timer; the stop branch ends the recording, switches the engine to export
     * mode and builds the export dialog around the files just written.
     */
    public static void toggleRecord(HomeActivity activity) {
        boolean recordOn = !activity.recordBtn.isOn;
        activity.recordBtn.setOnOff(recordOn);
        if (recordOn) {
            activity.recording = true;
            // If the backing track is playing, this click pauses it and rewinds to 0; the click
            // after startRecord then starts it again, so music and voice begin together from the
            // start.
            if (activity.playBtn.isOn && activity.trackLoaded) {
                activity.playBtn.performClick();
                activity.seekTo(0);
                activity.playerSeekBar.setProgress(0);
            }
            activity.statusText.setVisibility(View.VISIBLE);
            activity.playerSeekBar.setEnabled(false);
            long currentTimeMillis = System.currentTimeMillis();
            // The pattern gives one name per second with no spaces or colons, so it works as a
            // file name.
            DateFormat simple = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(currentTimeMillis);
            activity.recordName = simple.format(instance.getTime());
            // Passes the base path only; later the dialog opens the same base with ".data" for the
            // voice and ".track" for the music.
            JNIHelper.startRecord(tempDir + "/" + activity.recordName);
            // With a track loaded the play button is off at this point in both cases, so this
            // click always starts playback.
            if (activity.trackLoaded)
                activity.playBtn.performClick();
            activity.recordTimer = new Timer();
            // Ticks at once and then every 1000 ms until the stop branch or onDestroy cancels the
            // timer.
            activity.recordTimer.scheduleAtFixedRate(new ElapsedTimerTask(activity), 0, 1000);
        } else {
            activity.recording = false;
            activity.statusText.setVisibility(View.INVISIBLE);
            // The timer is created only in the start branch, so a stop without a prior start finds
            // it null.
            if (activity.recordTimer != null) {
                activity.recordTimer.purge();
                activity.recordTimer.cancel();
            }
            activity.playerSeekBar.setEnabled(true);
            activity.recordTimeMillis = 0;
            JNIHelper.stopRecord();
            // After a full playback nativeTrackEndCalled has already turned play off, so this
            // pause and rewind only runs when recording is stopped by hand.
            if (activity.playBtn.isOn && activity.trackLoaded) {
                activity.playBtn.performClick();
                activity.seekTo(0);
                activity.playerSeekBar.setProgress(0);
            }
            // Switched on before the dialog's tracks are added; the listeners built below then
            // play and export through this mode.
            JNIHelper.setExportMode(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLay = inflater.inflate(R.layout.export_lay, null);
            final SeekBar musicVolume = dialogLay.findViewById(R.id.export_lay_music_volume);
            final SeekBar voiceVolume = dialogLay.findViewById(R.id.export_lay_voice_volume);
            final SeekBar syncSeek = dialogLay.findViewById(R.id.export_lay_sync_seekbar);
            final AppCompatSeekBar overallSeek = dialogLay.findViewById(R.id.export_lay_overall_seek);
            final LMImageBtn musicFx = dialogLay.findViewById(R.id.export_lay_music_fx);
            final LMImageBtn voiceFx = dialogLay.findViewById(R.id.export_lay_voice_fx);
            final LMImageBtn playBtn = dialogLay.findViewById(R.id.export_lay_play_btn);
            final TextView syncValue = dialogLay.findViewById(R.id.export_lay_sync_value);
            final ImageButton cancel = dialogLay.findViewById(R.id.export_lay_cancel);
            final Button mp3Btn = dialogLay.findViewById(R.id.export_lay_save_mp3);
            final Button wavBtn = dialogLay.findViewById(R.id.export_lay_save_wav);
            RelativeLayout trackSection = dialogLay.findViewById(R.id.export_lay_music_section);
            // Without Pro the dialog shows its pro tag.
            if (!AppUtils.enabled) {
                dialogLay.findViewById(R.id.export_lay_pro_tag).setVisibility(View.VISIBLE);
            }
            LinearLayout syncSection = dialogLay.findViewById(R.id.export_lay_sync_section);
            // A one-element array so the play and dismiss listeners can share and replace the same
            // Timer slot.
            final Timer[] timers = new Timer[]{new Timer()};
            ElapsedTimer musicTrack = null;
            // The music section and sync controls appear only when a backing track took part;
            // otherwise musicTrack stays null and is passed as null to the listeners below.
            if (activity.trackLoaded) {
                trackSection.setVisibility(View.VISIBLE);
                syncSection.setVisibility(View.VISIBLE);
                int musicTrackId = AppUtils.nextId();
                JNIHelper.addTrack(activity, 3, musicTrackId, tempDir + "/" + activity.recordName + ".track");
                musicTrack = new ElapsedTimer(dialogLay.getContext(), musicTrackId);
            } else {
                trackSection.setVisibility(View.GONE);
                syncSection.setVisibility(View.GONE);
            }
            int recordTrackId = AppUtils.nextId();
            // The voice track always exists, since the recording always writes its ".data" file;
            // both dialog tracks are added with type 3, the imported player track with type 2.
            JNIHelper.addTrack(activity, 3, recordTrackId, tempDir + "/" + activity.recordName + ".data");
            final ElapsedTimer recordTrack = new ElapsedTimer(dialogLay.getContext(), recordTrackId);
            // The voice track's metadata is shared with the seek, play and save listeners so they
            // all use the same length figures.
            double[] metaData = JNIHelper.getTrackMetaData(recordTrackId);
            // copy the live monitor effects onto the recorded voice track
            for (EffectPanel.EffectItem reItem : activity.monitorTrack.popupHelper.adapter.effects) {
                // Type 0 entries are skipped and never copied.
                if (reItem.type == 0)
                    continue;
                // Time-limited effects are copied only with Pro; every other effect is always
                // copied.
                if (AppUtils.enabled || !reItem.hasTimeLimit) {
                    EffectPanel.EffectAdapter recordAdapter = recordTrack.popupHelper.adapter;
                    recordAdapter.effects.add(reItem);
                    // refresh the effect list
                    recordAdapter.notifyDataSetChanged();
                    JNIHelper.addEffect(recordTrack.trackId, reItem.effectId);
                    for (EffectDialog.EffectParam param : reItem.params.effects) {
                        // Each parameter is sent with its defaultValue, so the copy starts from
                        // defaults on the new track.
                        JNIHelper.effectParamChanged(recordTrack.trackId, reItem.effectId, param.id, param.defaultValue);
                    }
                }
            }
            // Copies the player track's effects onto the music track with the same rules as the
            // voice copy above.
            if (musicTrack != null && activity.playerTrack != null)
                for (EffectPanel.EffectItem reItem : activity.playerTrack.popupHelper.adapter.effects) {
                    if (reItem.type == 0)
                        continue;
                    if (AppUtils.enabled || !reItem.hasTimeLimit) {
                        EffectPanel.EffectAdapter musicAdapter = musicTrack.popupHelper.adapter;
                        musicAdapter.effects.add(reItem);
                        // refresh the effect list
                        musicAdapter.notifyDataSetChanged();
                        JNIHelper.addEffect(musicTrack.trackId, reItem.effectId);
                        for (EffectDialog.EffectParam param : reItem.params.effects) {
                            JNIHelper.effectParamChanged(musicTrack.trackId, reItem.effectId, param.id, param.defaultValue);
                        }
                    }
                }
            musicVolume.setOnSeekBarChangeListener(new VolumeChangeListener(activity, musicTrack));
            voiceVolume.setOnSeekBarChangeListener(new VolumeChangeListener(activity, recordTrack));
            // One shared cell holding the position picked on the overall seek bar; the seek, sync
            // and play listeners all read or write it.
            final long[] seekedElapsed = {0};
            overallSeek.setOnSeekBarChangeListener(new SeekPlayerListener(activity, seekedElapsed, metaData, recordTrack, musicTrack));
            syncSeek.setOnSeekBarChangeListener(new SyncSeekListener(activity, syncValue, recordTrackId, playBtn, recordTrack, seekedElapsed, musicTrack));
            musicFx.setOnClickListener(new ModeClickListener(activity, musicTrack));
            voiceFx.setOnClickListener(new ModeClickListener(activity, recordTrack));
            // Gets both tracks, the timer slot, the shared position, metadata and the overall seek
            // bar, so playing the preview can move the bar.
            playBtn.setOnClickListener(new PlayToggleListener(activity, playBtn, recordTrack, musicTrack, timers,
                    seekedElapsed, metaData, overallSeek));
            cancel.setOnClickListener(new DismissClickListener(activity));
            // The dismiss listener receives the tracks and timer slot, so leaving the dialog by
            // any route goes through it.
            builder.setOnDismissListener(new TrackDismissListener(activity, recordTrack, musicTrack, timers));
            mp3Btn.setOnClickListener(new TrackClickListener(activity, metaData));
            wavBtn.setOnClickListener(new OptionClickListener(activity, metaData));
            builder.setView(dialogLay);
            activity.exportDialog = builder.create();
            activity.exportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Touches outside the dialog do not close it; it is left through its controls or the
            // back button.
            activity.exportDialog.setCanceledOnTouchOutside(false);
            activity.exportDialog.show();
        }
    }

    public AlertDialog exportProgressDialog;

    /**
     * Shows a progress dialog that cannot be cancelled, then runs ExportTask on a new thread with
     * the length and format it is given.
     */
    public static void startExport(HomeActivity activity, long lengthMillis, int format) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLay = inflater.inflate(R.layout.export_progress, null);
        TextView statusValue = dialogLay.findViewById(R.id.export_progress_value);
        ProgressBar progress = dialogLay.findViewById(R.id.export_progress_bar);
        // Created before the thread starts so changeProgress already finds the views when the
        // first update arrives.
        activity.exportProgress = activity.new ExportProgress(progress, statusValue);

        Thread t = new Thread(new ExportTask(activity, lengthMillis, format));
        builder.setView(dialogLay);
        activity.exportProgressDialog = builder.create();
        activity.exportProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity.exportProgressDialog.setCancelable(false);
        activity.exportProgressDialog.setCanceledOnTouchOutside(false);
        activity.exportProgressDialog.show();
        // Started only after the dialog is shown, so progress updates never reach a dialog that is
        // not yet on screen.
        t.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the code used by the add-track button; cancelled picks leave the player as
        // it was.
        if (requestCode == 41241 && resultCode == RESULT_OK) {
            Uri sel = data.getData();
            String path;
            try {
                // Any failure to turn the Uri into a file path is treated like a null path: the
                // user gets a toast and no track is added.
                path = FileUtils.getPath(this, sel);
            } catch (Exception ignore) {
                path = null;
            }
            if (path == null) {
                Toast.makeText(getApplicationContext(), "Unable to import File. \nTry other options", Toast.LENGTH_SHORT).show();
                return;
            }
            int trackId = AppUtils.nextId();
            // A non-zero return from addTrack means the engine could not load the file; the player
            // stays hidden and trackLoaded stays false.
            if (JNIHelper.addTrack(this, 2, trackId, path) != 0) {
                Toast.makeText(this, "Unable to load track", Toast.LENGTH_LONG).show();
            } else {
                playerTrack = new ElapsedTimer(this, trackId);
                playerTrack.listener = trackListener;
                // demoMode follows the Pro flag as it is at import time.
                playerTrack.popupHelper.demoMode = AppUtils.enabled;
                double[] metaData = JNIHelper.getTrackMetaData(trackId);
                // metaData[0] is taken as the length in milliseconds. When metaData is null,
                // duration keeps its default.
                if (metaData != null) {
                    playerTrack.duration = (long) metaData[0];
                }
                File trackFile = new File(path);
                trackTitleText.setText(trackFile.getName());
                totalText.setText(ElapsedTimer.formatTime(playerTrack.duration));
                setPlayerVisible(true);
                trackLoaded = true;
            }
        }
    }

    /**
     * Receives the player's one-second ticks; TickTask posts them to this activity's UI thread.
     */
    public class PlaybackTicker implements ElapsedTimer.TimerListener {
        public final HomeActivity activity = HomeActivity.this;
    }

    /**
     * Given to the monitor track in initViews and to each imported player track.
     */
    public final ElapsedTimer.TimerListener trackListener = new PlaybackTicker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is laid out full screen from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.home);
        networkMonitor = new NetworkMonitor(this);
        // Its callback is empty, so the initialisation result is not acted on here.
        c.d.b.a.a.v.c_2 initListener = new c.d.b.a.a.v.c_2() {
            @Override
            public void a(c.d.b.a.a.v.b_2 status) {
            }
        };
        // mobile ads initialization
        at adsManager = at.a();
        // Runs under the lock on b, so concurrent calls take exactly one of the three branches.
        synchronized (adsManager.b) {
            if (adsManager.d) {
                at.a().a.add(initListener);
            } else if (adsManager.e) {
                adsManager.c();
            } else {
                // Sets d before the setup calls below, so any later call in this process only
                // registers a listener and setup runs once.
                adsManager.d = true;
                at.a().a.add(initListener);
                try {
                    if (q40.b == null) {
                        q40.b = new q40();
                    }
                    q40.b.a(this, null);
                    adsManager.d(this);
                    adsManager.c_4.B0(new zs(adsManager));
                    adsManager.c_4.B1(new v40());
                    adsManager.c_4.b();
                    adsManager.c_4.n0(null, new c.d.b.a.f.b_2<>(null));
                    lu.a(this);
                    du<Boolean> initFlag = lu.i3;
                    if (!jq.d.c.a(initFlag).booleanValue() && !adsManager.b().endsWith("0")) {
                        g1.f("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                        adsManager.g = new ys(adsManager);
                        je0.b.post(new xs(adsManager, initListener));
                    }
                } catch (RemoteException e) {
                    g1.j("MobileAdsSettingManager initialization failed", e);
                }
            }
        }
        // Returns true only when both permissions are already granted; otherwise initViews waits
        // for onRequestPermissionsResult.
        if (requestAudioPermissions()) {
            initViews();
        }
    }

    /**
     * Binds the views, starts the native engine, creates the monitor track, reads Pro status from
     * Realm, starts the peak meter and prepares the temp folder. It can be reached from onCreate
     * or from a permission grant.
     */
    public final void initViews() {
        // Set first so onDestroy releases what this method creates even if a later step throws.
        viewsBound = true;
        liveBtn = findViewById(R.id.live_btn);
        addTrackHolder = findViewById(R.id.add_track_holder);
        playerHolder = findViewById(R.id.player_holder);
        elapsedText = findViewById(R.id.player_time_elapsed);
        totalText = findViewById(R.id.player_time_total);
        trackTitleText = findViewById(R.id.track_title_txt);
        statusText = findViewById(R.id.status_txt);
        playBtn = findViewById(R.id.play_btn);
        ejectBtn = findViewById(R.id.eject_btn);
        playerSeekBar = findViewById(R.id.player_seekbar);
        fxBtn = findViewById(R.id.fx_btn);
        peakMeter = findViewById(R.id.microphone_peakmeter);
        recordBtn = findViewById(R.id.record_btn);
        menuBtn = findViewById(R.id.menu_btn);
        playerFxBtn = findViewById(R.id.player_fx_btn);

        liveBtn.setOnClickListener(buttonClickListener);
        ejectBtn.setOnClickListener(buttonClickListener);
        playBtn.setOnClickListener(buttonClickListener);
        findViewById(R.id.add_track_btn).setOnClickListener(buttonClickListener);
        fxBtn.setOnClickListener(buttonClickListener);
        recordBtn.setOnClickListener(buttonClickListener);
        playerFxBtn.setOnClickListener(buttonClickListener);
        menuBtn.setOnClickListener(buttonClickListener);
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTo(seekBar.getProgress());
            }
        });
        String sampRate = null;
        String framesPerBuffer = null;
        AudioManager myAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (myAudioMgr != null) {
            sampRate = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            framesPerBuffer = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        // Falls back to 512 frames and 44100 Hz when the AudioManager is missing or reports no
        // value; a non-numeric value would make parseInt throw.
        if (framesPerBuffer == null)
            framesPerBuffer = "512";
        if (sampRate == null)
            sampRate = "44100";
        // The engine is started before any track is created, since the monitor track below and
        // later tracks are registered with it.
        JNIHelper.init(Integer.parseInt(sampRate), Integer.parseInt(framesPerBuffer));
        // The monitor track uses the fixed id 78962, which the peak timer and onDestroy also use;
        // other tracks take ids from AppUtils.nextId.
        monitorTrack = new ElapsedTimer(this, 78962);
        monitorTrack.listener = trackListener;
        BillingManager.getInstance(this).activity = this;
        Realm realm = Realm.getDefaultInstance();
        RealmResults<SkuRecord> skus = realm.where(SkuRecord.class).findAll();
        // Product details are queried only when none are stored yet.
        if (skus.size() <= 0) {
            BillingManager.getInstance(this).querySkus(null);
        }

        RealmResults<PurchaseRecord> purchases = realm.where(PurchaseRecord.class).findAll();
        if (purchases.size() > 0) {
            PurchaseRecord pur = (PurchaseRecord) purchases.get(0);
            // Only the first stored purchase counts; Pro is on when its token is non-empty.
            AppUtils.enabled = !pur.getToken().isEmpty();
        } else {
            AppUtils.enabled = false;
        }
        if (!AppUtils.enabled) {
            BillingManager billingManager = BillingManager.getInstance(this);
            // Without stored Pro, the purchase history is checked in the background; a true result
            // turns Pro on, a false one counts launches for ads.
            BillingManager.ResultCallback resultCallback = new PurchaseCheckCallback() {
                @Override
                public void onPurchaseChecked(boolean status) {
                    if (status) {
                        AppUtils.enabled = true;
                        monitorTrack.popupHelper.demoMode = true;
                    } else {
                        PreferenceHolder prf = PreferenceHolder.getInstance(HomeActivity.this);
                        SharedPreferences preferences = prf.preferences;
                        int showCount = 0;
                        if (preferences != null) {
                            showCount = preferences.getInt("adshow_count", 0);
                        }
                        // The count is read before it is raised: the check failing with stored
                        // counts 0, 1, 2 shows an ad only on the third time (count 2), then at
                        // counts 4, 6 and so on.
                        if (showCount % 2 == 0 && showCount > 0) {
                            new InterstitialAdLoader(HomeActivity.this).loadAd();
                        }
                        SharedPreferences savePreferences = prf.preferences;
                        if (savePreferences != null) {
                            SharedPreferences.Editor editor = savePreferences.edit();
                            editor.putInt("adshow_count", showCount + 1);
                            editor.apply();
                        }
                    }
                }
            };
            // query the in-app purchase history
            PurchaseHistoryListener historyListener = new PurchaseHistoryListener(billingManager, resultCallback, "com.ixlavo.livemickaraoke");
            // If the billing client is not ready, the listener immediately receives an error
            // result and a null list.
            billingManager.billingClient.queryPurchaseHistoryAsync("inapp", historyListener);
        }
        // Set from the flag as it is now; the callback above may later switch it on.
        monitorTrack.popupHelper.demoMode = AppUtils.enabled;
        // Closed after the purchase token has been read from the results.
        realm.close();
        peakTimer = new Timer();
        // Every 100 ms the peaks are read off the UI thread and the meter shows the larger of the
        // first two values on the UI thread; onDestroy cancels this before the engine is
        // destroyed.
        peakTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                final float[] peaks = JNIHelper.getPeakValue(monitorTrack.trackId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        peakMeter.setValue(Math.max(peaks[0], peaks[1]));
                    }
                });
            }
        }, 0, 100);
        // mkdir creates a single folder, which works here because the files directory already
        // exists.
        tempDir = getFilesDir().getAbsolutePath() + File.separator + ".temp";
        File file = new File(tempDir);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * The purchase history check's answer: true when the Pro purchase is in the history.
     */
    public interface PurchaseCheckCallback extends BillingManager.ResultCallback {
        void onPurchaseChecked(boolean status);
    }

    /**
     * Returns true when both recording and storage permissions are held; otherwise it asks for the
     * missing ones with request code 8412 and returns false, leaving initViews to the result
     * callback.
     */
    public final boolean requestAudioPermissions() {
        int recordPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int externalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (recordPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (externalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Only permissions not yet granted are requested, so a repeat call after a partial grant
        // asks for the rest.
        if (!listPermissionsNeeded.isEmpty()) {
            String[] permissions = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
            for (String permission : permissions) {
                if (TextUtils.isEmpty(permission)) {
                    throw new IllegalArgumentException("Permission request for permissions "
                            + Arrays.toString(permissions) + " must not contain null or empty values");
                }
            }
            // From API 23 on the activity's own requestPermissions is used; older versions go
            // through ActivityCompat.
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(permissions, 8412);
            } else {
                ActivityCompat.requestPermissions(this, permissions, 8412);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Map<String, Integer> perms = new HashMap<String, Integer>();
        // Both entries start as granted so a permission left out of this request, because it was
        // granted earlier, still counts; results from this request overwrite them.
        perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        // An empty result, as when the request is interrupted, does nothing, and any request code
        // is handled the same way.
        if (grantResults.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }
            if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // All Permissions Granted
                initViews();
            } else {
                // Permission Denied
                if (Build.VERSION.SDK_INT >= 23
                        && (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    // Shown when the system will still ask again: OK repeats the request, Cancel
                    // closes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission");
                    builder.setMessage("Record Audio and Storage Access is Required for " + getString(R.string.app_name) + " to run.\n Click Ok to continue.\n Click cancel to exit")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Goes round again through requestAudioPermissions and back
                                    // into this callback.
                                    requestAudioPermissions();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    builder.create().show();
                } else {
                    //Never ask again selected, or device policy prohibits the app from having that permission.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Here the system will not show the request again, so the only button closes
                    // the activity and the message points to the settings screen.
                    builder.setTitle("Permission");
                    builder.setMessage("Record Audio and Storage Access is Required for " + getString(R.string.app_name) + " to run.\n Go to (Setting > Application Setting > " + getString(R.string.app_name) + "  > App Permissions) and Allow permissions")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    builder.create().show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the peak timer before anything else, since its task keeps asking the engine for
        // monitor peaks.
        super.onDestroy();
        if (peakTimer != null) {
            peakTimer.purge();
            peakTimer.cancel();
        }
        // A recording still running when the screen goes is stopped with its timer.
        if (recordTimer != null) recordTimer.cancel();
        // Native cleanup runs only when initViews ran; a recording still in progress is stopped
        // before its tracks are removed.
        if (viewsBound) {
            if (recording) JNIHelper.stopRecord();
            if (playerTrack != null) {
                playerTrack.stop();
                JNIHelper.removeTrack(playerTrack.trackId);
            }
            if (monitorTrack != null) {
                monitorTrack.stop();
                JNIHelper.removeTrack(monitorTrack.trackId);
            }
            // Deletes the temp folder and everything in it, including recordings made this
            // session.
            if (tempDir != null) {
                File file = new File(tempDir);
                if (file.exists() && file.isDirectory()) {
                    AppUtils.deleteRecursively(file);
                }
            }
            // The engine is destroyed after every track this activity added has been removed.
            JNIHelper.destroy();
            networkMonitor.context.unregisterReceiver(networkMonitor.receiver);
        }
    }

    public final void seekTo(int progress) {
        // Maps seek bar progress as a percentage (0 to 100) onto the track length in milliseconds.
        // For example, progress 25 on a duration of 200000 gives 50000. playerTrack must be
        // non-null here, so callers need a loaded track.
        playerTrack.elapsedMillis = (long) (progress / 100f * playerTrack.duration);
        elapsedText.setText(ElapsedTimer.formatTime(playerTrack.elapsedMillis));
        // event 3 seeks the player
        JNIHelper.playerEvent(playerTrack.trackId, 3, playerTrack.elapsedMillis);
    }

    /**
     * Shows exactly one of the two holders: the add-track area when no track is loaded, the player
     * when one is.
     */
    public final void setPlayerVisible(boolean showPlayer) {
        addTrackHolder.setVisibility(showPlayer ? View.GONE : View.VISIBLE);
        playerHolder.setVisibility(showPlayer ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the progress bar and label of the export progress dialog for changeProgress to update.
     */
    public class ExportProgress {
        public ProgressBar progressBar;
        public TextView statusLabel;
        public final HomeActivity activity = HomeActivity.this;

        public ExportProgress(ProgressBar progress, TextView statusValue) {
            this.progressBar = progress;
            this.statusLabel = statusValue;
        }
    }

    public ExportProgress exportProgress = null;

    /**
     * May be called from the export thread; the update is posted to the UI thread and skipped
     * while no progress views exist.
     */
    public void changeProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exportProgress != null) {
                    exportProgress.statusLabel.setText("Saving... (" + progress + "%)");
                    exportProgress.progressBar.setProgress(progress);
                }
            }
        });
    }

    public void exportCompleted() {
    }

    /**
     * Runs on the UI thread when the engine reports the player track has ended: an ongoing
     * recording is stopped first, which opens the export dialog, then the player rewinds to 0.
     */
    public void nativeTrackEndCalled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stopping here pauses the player through toggleRecord, so the play check below
                // then finds it off and does not click again.
                if (recording) {
                    toggleRecord(HomeActivity.this);
                }
                playerTrack.elapsedMillis = 0;
                elapsedText.setText("00:00");
                playerSeekBar.setProgress(0);
                // Clicking rather than setting the state directly also sends the pause to the
                // engine and clears the track's running flag.
                if (playBtn.isOn) {
                    playBtn.performClick();
                }
            }
        });
    }
}
