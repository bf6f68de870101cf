/*
 * Lists the app's saved recordings in a RecyclerView and lets the user play, share or manage each
 * one. On Android Q and later onCreate queries MediaStore on a worker thread for audio under
 * Music/LiveMicKaraoke and posts the result to the UI thread; earlier versions list that folder
 * directly on the main thread. Each Track carries a file path for playback and, on Q and later, a
 * content URI for sharing. The view holder keeps the bound Track so its three buttons act on the
 * row shown at click time. Playback builds a MediaPlayer and a dialog whose listeners share timer,
 * position and duration through one-element arrays.
 */
package com.ixlavo.livemickaraoke;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.effects.AppUtils;
import app.effects.DeleteClickListener;
import app.effects.DurationPreparedListener;
import app.effects.FileUtils;
import app.effects.InterstitialAdLoader;
import app.effects.LastModifiedComparator;
import app.effects.PlaybackCompletionListener;
import app.effects.PlayButtonListener;
import app.effects.PlayerDismissListener;
import app.effects.RenameClickListener;
import app.effects.SeekStopListener;
import app.effects.ShareClickListener;
import app.effects.UpdatePlaylistRunnable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;

public class LMPlayerActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public PlaylistAdapter adapter;
    public TextView emptyView;
    /**
     * Holds the latest playback dialog so the helper listeners given this activity can reach it.
     */
    public AlertDialog playerDialog;
    /**
     * Static, so it keeps counting across activity instances in one process; the shown code only
     * increments it and passes it as a Track index.
     */
    public static int trackCount = 0;
    /**
     * Decides in the delayed ad check whether an interstitial loads; set from the launching intent
     * in onCreate.
     */
    public boolean hasPurchased = false;

    /**
     * One listed recording: the file path used for playback, a content URI used for sharing on Q
     * and later (null for tracks read from the folder), and the file name split into base name and
     * extension.
     */
    public static class Track{
        public String path;
        public Uri uri;
        public String name;
        public String extension;

        public Track(int index, String path,String fileName, Uri uri){
            this.path = path;
            this.uri = uri;
            // Strips only the last extension, so "take.mp3" gives name "take" and "a.b.wav" gives
            // "a.b"; a name with no dot stays whole.
            name =  fileName.replaceFirst("[.][^.]+$", "");
            int extPos = fileName.lastIndexOf(".");
            // For "take.mp3" the dot is at 4 and extension is ".mp3", so name plus extension in
            // onBindViewHolder shows the full file name again.
            extension = (extPos != -1) ? fileName.substring(extPos) : ""; //empty if the name has no '.'
        }
    }

    /**
     * Shows the items list one row per Track; items is replaced wholesale by onCreate or the
     * update runnable, then the adapter is notified.
     */
    public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<Track> items;

        public PlaylistAdapter() {
            items = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // inflates layout by creating new views
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.playerlist_item, parent, false);
            return new TrackViewHolder(view);
        }

        /**
         * Binds the three buttons once per holder; the listeners read the track field when
         * clicked, so they follow whatever row the holder was last bound to.
         */
        public class TrackViewHolder extends RecyclerView.ViewHolder {
            public LMImageBtn shareButton;
            public LMImageBtn menuButton;
            public LMImageBtn playButton;
            public TextView titleView;
            /**
             * Set on every bind; null until the first onBindViewHolder.
             */
            public Track track;

            public TrackViewHolder(View itemView) {
                super(itemView);

                shareButton = itemView.findViewById(R.id.playlist_item_share_btn);
                menuButton = itemView.findViewById(R.id.playlist_item_menu_btn);
                playButton = itemView.findViewById(R.id.playlist_item_play_btn);

                titleView = itemView.findViewById(R.id.playlist_item_title);

                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reaches the outer activity through the adapter, since the popup and its
                        // listeners need an activity context.
                        LMPlayerActivity a = getPlaylistAdapter().getActivity();

                        Track t = track;
                        Rect viewRect = AppUtils.getViewScreenRect(menuButton);

                        LayoutInflater inflater2 = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // inflate the custom popup layout
                        View popupView = inflater2.inflate(R.layout.playlist_menu_item, null);

                        int width = (int) a.getResources().getDimension(R.dimen.menu_popup_max_width);

                        // find the popup coordinates
                        int popupX = viewRect.left - width;
                        // Converts 20 dp to pixels, since densityDpi / 160 is the dp scale; at 480
                        // dpi this gives 60 px.
                        int offsetX = (int)( 20.0f * (a.getResources().getDisplayMetrics().densityDpi / 160.0f));
                        // Places the popup so its right edge sits 20 dp right of the menu button's
                        // left edge: with left 900, width 600 and 480 dpi, popupX is 900 - 600 +
                        // 60 = 360; a negative result is clamped to 0 when shown.
                        popupX  =  popupX  + offsetX;

                        TextView delBtn = popupView.findViewById(R.id.playlist_menu_item_delete);
                        TextView renBtn = popupView.findViewById(R.id.playlist_menu_item_rename);
                        TextView dtlBtn = popupView.findViewById(R.id.playlist_menu_item_details);

                        // create the popup window
                        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        // Created focusable, so the popup takes focus from the list while it is
                        // open.
                        final PopupWindow popupWindow = new PopupWindow(popupView, width, height,true);
                        // Each menu action gets the popup and the current track, so it can close
                        // the popup and act on that recording.
                        delBtn.setOnClickListener(new DeleteClickListener(a,popupWindow,t));
                        renBtn.setOnClickListener(new RenameClickListener(a,popupWindow,t));
                        dtlBtn.setOnClickListener(new ShareClickListener(a,popupWindow,t));
                        popupWindow.setElevation(10);
                        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                        // show the popup window
                        popupWindow.showAtLocation(menuButton, Gravity.NO_GRAVITY, Math.max(popupX,0), viewRect.top);

                    }
                });

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // The FileProvider URI is built for every share, so a path outside the
                            // provider's configured roots throws here and is caught below, on any
                            // Android version.
                            File file = new File(track.path);
                            // The provider URI is shared before Q; from Q on the share uses
                            // track.uri from MediaStore.
                            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                    getApplicationContext().getPackageName()+".provider", file);
                            // On Q and later every listed track came from the MediaStore query, so
                            // track.uri is set; folder-read tracks with a null uri only occur
                            // before Q.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                ShareCompat.IntentBuilder shar = ShareCompat.IntentBuilder.from(LMPlayerActivity.this);

                                shar.setStream(track.uri);
                                // The MIME type comes from the content resolver for that exact URI
                                // rather than a generic audio type.
                                String type = getApplicationContext().getContentResolver().getType(track.uri);
                                shar.setType(type);
                                Intent i = shar.getIntent();
                                // setFlags replaces the flags the builder set, so the read grant
                                // is applied first and the write grant added after.
                                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                // If no app can receive the share nothing happens, since
                                // startActivity would otherwise throw.
                                if (i.resolveActivity(getPackageManager()) != null) {
                                    startActivity(i);
                                }
                            }else{
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("audio/*");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(shareIntent, "Share Audio File"));
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });

                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LMPlayerActivity a = getPlaylistAdapter().getActivity();
                        Track t = track;

                        // A new player is created for every click; it is released here on a failed
                        // prepare and otherwise handed to the dialog's listeners.
                        MediaPlayer mediaPlayer = new MediaPlayer();

                        AudioAttributes attributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();
                        mediaPlayer.setAudioAttributes(attributes);

                        try {
                            mediaPlayer.setDataSource(a.getApplicationContext(), Uri.fromFile(new File(t.path)));
                            // Synchronous prepare, so the file is opened on the UI thread and
                            // errors surface here as IOException.
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            // No dialog opens for a recording that cannot be played.
                            e.printStackTrace();
                            mediaPlayer.release();
                            Toast.makeText(a, "Unable to play recording", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // One-element arrays let this method and the helper listeners share values
                        // they can all change, including replacing the running Timer.
                        final Timer[] timers = {new Timer()};
                        final long[] samplesElapsed = {0};
                        // Starts at 0 and is filled in by the prepared listener.
                        final int[] sampleDuration = {0};

                        AlertDialog.Builder builder = new AlertDialog.Builder(a);
                        LayoutInflater inflater2 = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View player = inflater2.inflate(R.layout.player, null);

                        TextView title = player.findViewById(R.id.player_title);
                        TextView timeElapsed = player.findViewById(R.id.player_time_elapsed);
                        AppCompatSeekBar audioSeek = player.findViewById(R.id.player_seek);
                        LMImageBtn playBtn = player.findViewById(R.id.player_play_btn);

                        title.setText(t.name);

                        // The duration and play button reach the prepared listener here, after
                        // prepare() has already run above.
                        mediaPlayer.setOnPreparedListener(new DurationPreparedListener(a, sampleDuration, playBtn));

                        // The completion listener gets the same timer, elapsed counter and seek
                        // bar, so it can reset the player view at the end.
                        mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(a, playBtn, timers, samplesElapsed, audioSeek));

                        playBtn.setOnClickListener(new PlayButtonListener(a, playBtn, mediaPlayer, timers, samplesElapsed, sampleDuration, audioSeek, timeElapsed));

                        // The seek listener shares the elapsed counter and duration with the play
                        // button listener, so a seek changes what the timer continues from.
                        audioSeek.setOnSeekBarChangeListener(new SeekStopListener(a, samplesElapsed, sampleDuration, mediaPlayer));

                        // The dismiss listener gets the timer and player, so closing the dialog is
                        // where they are stopped and freed.
                        builder.setOnDismissListener(new PlayerDismissListener(a,timers,mediaPlayer));

                        builder.setView(player);
                        // Stored on the activity so other code holding the activity can reach the
                        // open dialog.
                        a.playerDialog = builder.create();
                        // A transparent window background lets the player layout's own shape show
                        // instead of the default dialog frame.
                        a.playerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        a.playerDialog.show();
                    }
                });

            }

            final PlaylistAdapter getPlaylistAdapter() {
                return PlaylistAdapter.this;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Binding only stores the Track and sets the title; the buttons were wired once when
            // the holder was created.
            Track t = items.get(position);

            TrackViewHolder viewHolder = (TrackViewHolder)holder;
            viewHolder.track = t;
            viewHolder.titleView.setText(t.name + t.extension);

        }

        final LMPlayerActivity getActivity() {
            return LMPlayerActivity.this;
        }
    }

    @Override
    public void onBackPressed() {
        // Routes back presses through the dispatcher, so any registered back callbacks see them
        // before the activity handles them.
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.player_lay);

        Intent i = getIntent();
        // A missing extra counts as purchased, so no ad is loaded unless the caller passes false.
        hasPurchased = i.getBooleanExtra("hasPurchased",true);
        boolean showAd = i.getBooleanExtra("showAd",false);

        if(showAd){
            // The handler is created on the main thread in onCreate, so after 2000 ms the check
            // runs there; hasPurchased is read at that moment, not now.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!hasPurchased){
                        new InterstitialAdLoader(LMPlayerActivity.this).loadAd();
                    }
                }
            }, 2000);
        }

        recyclerView = findViewById(R.id.player_lay_recycler);

        emptyView = findViewById(R.id.player_lay_no_item);

        View backBtn = findViewById(R.id.player_lay_back_btn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new PlaylistAdapter();
        recyclerView.setAdapter(adapter);

        // Q and later read the list from MediaStore off the main thread; earlier versions list the
        // folder directly here on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LMPlayerActivity a = LMPlayerActivity.this;

                        String[] projection = new String[]{
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.DISPLAY_NAME,
                                MediaStore.Audio.Media.SIZE,
                                MediaStore.Audio.Media.TITLE
                        };

                        // The trailing "%" makes a LIKE prefix match, so any file path starting
                        // with Music/LiveMicKaraoke under external storage matches, subfolders
                        // included.
                        String musicPath = Environment.getExternalStorageDirectory() + File.separator
                                + Environment.DIRECTORY_MUSIC + File.separator + "LiveMicKaraoke" + "%";

                        // The pattern is passed as a selection argument rather than joined into
                        // the SQL.
                        String selection = MediaStore.Audio.Media.DATA + " LIKE ?";
                        String[] selectionArgs = new String[]{
                                musicPath
                        };

                        // Newest additions come first, and the loop keeps that order.
                        String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                        Cursor cursor = a.getApplicationContext().getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                selection,
                                selectionArgs,
                                sortOrder
                        );

                        try {

                            // getColumnIndexOrThrow throws if a column is absent; the finally
                            // block still closes the cursor.
                            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                            int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);

                            ArrayList<Track> items = new ArrayList<>();

                            while (cursor.moveToNext()) {

                                long id = cursor.getLong(idColumn);
                                String name = cursor.getString(nameColumn);

                                Uri contentUri = ContentUris.withAppendedId(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

                                // Each row's path is resolved again from its content URI, and only
                                // that path is used for playback.
                                String filePath = FileUtils.getPath(a, contentUri);

                                // Rows whose path cannot be resolved or lies outside
                                // Music/LiveMicKaraoke are skipped, on top of the query's own
                                // filter.
                                if (filePath != null && filePath.contains(Environment.DIRECTORY_MUSIC + "/LiveMicKaraoke")) {
                                    // Incremented before use, so the first track of a fresh
                                    // process gets index 1.
                                    trackCount++;
                                    items.add(new Track(trackCount, filePath, name, contentUri));
                                }
                            }

                            // The list is built on the worker thread and handed to the UI thread
                            // in one runnable, since views may only be changed there.
                            a.runOnUiThread(new UpdatePlaylistRunnable(a, items));

                        } finally {
                            // Closed after the runnable is posted; the runnable only holds the
                            // list, not the cursor.
                            cursor.close();
                        }
                    }

            });
            thread.start();
        }else{
            String musicPath = Environment.getExternalStorageDirectory() + File.separator
                    + Environment.DIRECTORY_MUSIC + File.separator + "LiveMicKaraoke";

            File folder = new File(musicPath);


            // When the folder is missing neither visibility call runs, so both views keep the
            // visibility set in the layout.
            if (folder.exists()) {
                // listFiles returns null when the path is not a readable directory, which then
                // lists as empty.
                File fileList[] = folder.listFiles();
                if (fileList == null) fileList = new File[0];
                // Every entry becomes a track, directories included; after sorting, the list is
                // reversed below, so rows show the comparator's order backward.
                Arrays.sort(fileList, LastModifiedComparator.INSTANCE);

                if (fileList.length > 0) {
                    ArrayList<Track> tracks = new ArrayList<>();
                    for (File file : fileList) {

                        // The uri stays null here; sharing before Q uses the FileProvider URI from
                        // the path instead.
                        Track track = new Track(++trackCount, file.getAbsolutePath(), file.getName(), null);
                        tracks.add(track);
                    }
                    Collections.reverse(tracks);
                    // Replaces the whole adapter list, and notifyDataSetChanged then rebinds every
                    // row.
                    adapter.items.clear();
                    adapter.items.addAll(tracks);
                    adapter.notifyDataSetChanged();

                    updateListVisibility(true);

                } else {
                    updateListVisibility(false);
                }
            }
        }
    }

    /**
     * Shows exactly one of the list and the empty message: true shows the list, false the message.
     */
    public final void updateListVisibility(boolean status){
        recyclerView.setVisibility(status?View.VISIBLE:View.GONE);
        emptyView.setVisibility(status?View.GONE:View.VISIBLE);
    }
}
