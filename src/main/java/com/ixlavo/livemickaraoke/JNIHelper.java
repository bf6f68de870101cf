package com.ixlavo.livemickaraoke;

/**
 * Native audio engine entry points; every method is static, so all callers share one engine
 * instance.
 */
public class JNIHelper {

    /**
     * Takes a sample rate and a buffer size in frames; the int result comes from the native side.
     */
    public native static int init(int sampleRate, int framesPerBuffer);
    public native static void startRecord(String filePath);
    public native static void stopRecord();
    public native static int addTrack(Object activity,int type, int trackNo, String path);
    public native static void setSyncValue(int val, int trackId);
    public native static void setVolume(int trackId, float volume);
    public native static void setLivePlayback(boolean state);
    public native static void removeTrack(int trackNo);
    public native static void addEffect(int trackNo, int effectId);
    public native static void removeEffect(int trackNo, int effectId);
    public native static void effectParamChanged(int trackNo,int effectId, int paramId, float val);
    /**
     * Returns null or an array as decided by the native code; callers should check before
     * indexing.
     */
    public native static double[] getTrackMetaData(int trackNo);
    public native static float[] getPeakValue(int trackNo);
    public native static void destroy();
    public native static void exportAudio(Object activity,long lengthMillis, int format, String outputPath);
    /**
     * The value is the play state (1 or 0) for event 0 and the position in milliseconds for
     * event 3.
     */
    public native static void playerEvent(int trackNo, int event, long value);
    public native static void setExportMode(boolean state);
}
