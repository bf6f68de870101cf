/*
 * Runs off the UI thread to turn a recording into an MP3 or WAV file and publish it in the shared
 * Music/LiveMicKaraoke folder. JNIHelper.exportAudio first writes the file into
 * HomeActivity.tempDir under the activity's recordName. The temp file is then copied through
 * MediaStore on Android Q and later, or straight into external storage on older versions, and
 * deleted once the copy succeeds. The copied flag carries the outcome to a final UI-thread step,
 * which closes the export dialogs and then shows an error toast or starts LMPlayerActivity.
 */
package app.effects;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.ixlavo.livemickaraoke.HomeActivity;
import com.ixlavo.livemickaraoke.JNIHelper;
import com.ixlavo.livemickaraoke.LMPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExportTask implements Runnable
{
    public final long lengthMillis;
    public final HomeActivity activity;
    /**
     * 1 selects MP3; any other value produces WAV, both for the file extension and for the MIME
     * type.
     */
    public final int format;

    public ExportTask(HomeActivity activity, long lengthMillis, int format)
    {
        this.activity = activity;
        this.lengthMillis = lengthMillis;
        this.format = format;
    }

    @Override
    public void run()
    {
        //Export the recording into the temp directory
        JNIHelper.exportAudio(activity, lengthMillis, format, HomeActivity.tempDir + "/" + activity.recordName);

        //Copy the exported MP3 or WAV file to external storage
        File tmpFile = new File(HomeActivity.tempDir + "/" + activity.recordName + (format == 1 ? ".mp3" : ".wav"));
        // Stays false unless a copy runs to the end; it decides between the error toast and
        // opening the player.
        boolean copied = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            //From API Q the file is written through MediaStore.Audio.Media
            ContentResolver contentResolver = activity.getContentResolver();
            Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues fileValues = new ContentValues();
            fileValues.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + "LiveMicKaraoke");
            fileValues.put(MediaStore.Audio.Media.DISPLAY_NAME, tmpFile.getName());
            fileValues.put(MediaStore.Audio.Media.MIME_TYPE, format == 1 ? "audio/mpeg" : "audio/x-wav");
            // IS_PENDING set to 1 keeps the new entry hidden from other apps while its bytes are
            // written.
            fileValues.put(MediaStore.Audio.Media.IS_PENDING, 1);

            Uri itemUri = contentResolver.insert(collection, fileValues);
            if (itemUri == null)
            {
                //Insert failed
                if (tmpFile.exists())
                    tmpFile.delete();

                // The temp file is deleted here because no copy will follow.
                return;
            }

            // A null descriptor makes the third resource throw a NullPointerException, which the
            // catch handles. The resources are closed on every path.
            try (ParcelFileDescriptor pifd = contentResolver.openFileDescriptor(itemUri, "w", null);
                 FileInputStream fis = new FileInputStream(tmpFile);
                 FileOutputStream fos = new FileOutputStream(pifd.getFileDescriptor()))
            {

                //Transfer bytes from in to out
                byte[] buffer = new byte[1024];
                int length;

                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((length = fis.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, length);
                }

                fis.close();
                fos.flush();
                fos.close();
                // The temp file is deleted only after the output is flushed, so a failed copy
                // leaves it in place.
                tmpFile.delete();
                copied = true;
            }
            catch (IOException | NullPointerException e)
            {
                e.printStackTrace();
                // A failed copy removes the entry, so no empty or partial recording is published.
                contentResolver.delete(itemUri, null, null);
            }

            // Only a finished copy is published; a failed one was deleted above.
            if (copied)
            {
                fileValues.clear();
                // Clearing IS_PENDING makes the finished file visible to other apps.
                fileValues.put(MediaStore.Audio.Media.IS_PENDING, 0);
                contentResolver.update(itemUri, fileValues, null, null);
                contentResolver.notifyChange(itemUri, null);
            }
        }
        else
        {
            // Before Q the folder is built on the public external storage path; mkdir creates only
            // the final folder, not any missing parents.
            File dir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_MUSIC +
                    File.separator + "LiveMicKaraoke");

            if (!dir.exists())
            {
                if (!dir.mkdir())
                {
                    Log.d("HomeActivity", "Can't create app folder");
                }
            }

            // Checked again because mkdir may have failed; without the folder nothing is copied,
            // and copied stays false.
            if (dir.exists())
            {
                // Splits on the last dot only; for example, "take1.mp3" gives "take1" and "mp3",
                // and the lookahead keeps any earlier dots in the first part.
                String[] fileNameInfo = tmpFile.getName().split("\\.(?=[^\\.]+$)");
                String extension = format == 1 ? "mp3" : "wav";
                String fileNameNoExt = "";

                if (fileNameInfo.length > 1)
                {
                    fileNameNoExt = fileNameInfo[0];
                    extension = fileNameInfo[1];
                }

                File outFile = new File(dir.getAbsolutePath() + File.separator + tmpFile.getName());

                //If a duplicate name exists, append incrementing number to end of existing filename
                String path = dir.getAbsolutePath() + File.separator;
                // For example, if take1.mp3 exists, take1(1).mp3 is tried, then take1(2).mp3, up
                // to take1(100).mp3, stopping at the first free name.
                if (outFile.exists())
                {
                    for (int i = 0, num = 1; i < 100; i++, num++)
                    {
                        outFile = new File(path + fileNameNoExt + "(" + num + ")." + extension);
                        if (!outFile.exists())
                            break;
                    }
                }

                try (InputStream in = new FileInputStream(tmpFile);
                     OutputStream out = new FileOutputStream(outFile))
                {
                    // The FileOutputStream opened above has already created the file, so this call
                    // finds it present.
                    outFile.createNewFile();

                    //Transfer bytes from in to out
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, length);
                    }

                    in.close();
                    out.flush();
                    out.close();
                    tmpFile.delete();
                    copied = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Removes the partial output so no truncated file is left in the music folder.
                    outFile.delete();
                }
            }
        }

        // Dialogs and activity start must run on the UI thread. If exportProgress is null, nothing
        // is shown; a failed export opens no player.
        final boolean exported = copied;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Read on the UI thread when this runnable executes, not when the export started.
                HomeActivity.ExportProgress progress = activity.exportProgress;

                if (progress != null)
                {
                    progress.activity.exportProgressDialog.dismiss();
                    progress.activity.exportDialog.dismiss();
                    if (!exported)
                    {
                        Toast.makeText(progress.activity, "Unable to export recording", Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(progress.activity, LMPlayerActivity.class);

                    // AppUtils.enabled is passed on as hasPurchased; when it is false, the player
                    // is also asked to show an ad.
                    if (!AppUtils.enabled)
                    {
                        intent.putExtra("showAd", true);
                    }

                    intent.putExtra("hasPurchased", AppUtils.enabled);
                    progress.activity.startActivity(intent);
                }
            }
        });
    }
}
