package app.effects;

import java.io.File;
import java.util.Comparator;

// Comparator implementation for sorting files by last modified ascending
public final class LastModifiedComparator implements Comparator<File> {
    public static final LastModifiedComparator INSTANCE = new LastModifiedComparator();

    @Override
    public int compare(File f1, File f2) {
        // Long.compare avoids the overflow that subtracting two long timestamps could cause.
        return Long.compare(f1.lastModified(), f2.lastModified());
    }
}
