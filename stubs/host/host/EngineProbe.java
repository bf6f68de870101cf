// Host stand-in probe: reads back what the engine stand-in (stubs/native/engine.c) was told, so
// the tests see the app's calls reach the engine. Tests only.
package host;

public class EngineProbe {
    public static native boolean live();

    /** The track's volume, or -1 for an unknown track. */
    public static native float volume(int track);

    public static native int sync(int track);

    /** The effect's parameters on the track, or null when the effect is not on it. */
    public static native float[] effect(int track, int effect);
}
