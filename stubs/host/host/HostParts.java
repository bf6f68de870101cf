// Host stand-in: installs the host parts Robolectric lacks, for the start and the tests: the
// MediaStore provider and MediaPlayer media info (the duration read from the file's WAV header).
package host;

import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;

public class HostParts {

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath();
            return new ShadowMediaPlayer.MediaInfo(wavDurationMs(path), 0);
        });
    }

    /** Length of a 16-bit PCM WAV file with a 44-byte header, in milliseconds. */
    public static int wavDurationMs(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(22);
            int channels = Short.reverseBytes(f.readShort());
            int rate = Integer.reverseBytes(f.readInt());
            // Every byte past 44 counts as audio; MediaPlayer reads the actual chunks.
            return (int) ((f.length() - 44) * 1000 / (rate * channels * 2L));
        } catch (IOException e) {
            return 0;
        }
    }
}
