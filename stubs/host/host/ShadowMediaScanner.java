// Host stand-in: the media scanner, whose Robolectric shadow never calls back. It answers each
// path with its MediaStoreProvider Uri. Registered through robolectric.properties.
package host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        // Calls back synchronously; real scans are asynchronous.
        for (String path : paths) {
            android.net.Uri uri = MediaStoreProvider.instance.uriFor(path);
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
