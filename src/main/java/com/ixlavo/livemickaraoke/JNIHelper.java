package com.ixlavo.livemickaraoke;

/**
 * Native audio engine entry points; every method is static, so all callers share one engine
 * instance.
 */
public class JNIHelper {

    /**
     * Takes a sample rate and a channel count; the int result comes from the native side.
     */
    public native static int init(int fs, int channel);
    public native static void startRecord(String filePath);
    public native static void stopRecord();
    public native static int addTrack(Object extractor,int fd, int offset, String appName);
    public native static void setSyncValue(int val, int trackId);
    public native static void setVolume(int trackId, float volume);
    public native static void setLivePlayback(boolean state);
    public native static void removeTrack(int trackNo);
    public native static void addEffect(int effectId, int trackNo);
    public native static void removeEffect(int effectId, int trackNo);
    public native static void effectParamChanged(int effectId,int trackNo, int paramId, float val);
    /**
     * Returns null or an array as decided by the native code; callers should check before
     * indexing.
     */
    public native static double[] getTrackMetaData(int trackNo);
    public native static float[] getPeakValue(int trackNo);
    public native static void destroy();
    public native static void exportAudio(Object extractor,long mixAt, int trackNo, String outputTrack);
    /**
     * The sample position is a long so that long recordings at high sample rates do not overflow.
     */
    public native static void playerEvent(int event, int trackNo, long samplePosition);
    public native static void setExportMode(boolean state);
}
