/*
 * libLiveMic: stand-in for the native engine: plain C, for tests on a desktop JVM.
 *
 * What it does:
 *  - loads 16-bit PCM WAV files (mono/stereo, any rate) fully into memory as tracks;
 *  - moves playing tracks along in wall-clock time (an engine thread ticks every ~10 ms);
 *    a track reaching its end stops and rewinds to 0, and for a player track (type 2)
 *    the engine thread calls nativeTrackEndCalled() once on the object given to addTrack;
 *  - "records": the microphone has no signal, so <path>.data is silence (16-bit mono WAV at
 *    the engine rate) as long as the recording lasted; <path>.track holds what the playing
 *    player tracks produced meanwhile (16-bit stereo WAV at the engine rate);
 *  - reports peaks of the last ~100 ms before a track's position;
 *  - exports a mix of the export tracks (type 3), with their volume and sync shift, as a
 *    16-bit stereo WAV at the engine rate.
 * What it does not do: no DSP (effects and their parameters, live playback and export mode
 * are only stored), no audio devices (nothing is heard, nothing is captured), and no MP3
 * encoder: a format 1 export is WAV data written under a ".mp3" name.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define J(name) Java_com_ixlavo_livemickaraoke_JNIHelper_##name
#define DEFAULT_RATE 44100
#define TICK_NS 10000000L /* engine thread period: 10 ms */
#define CHUNK 2048        /* frames mixed per step when recording/exporting */
#define MAX_FX 8
#define MAX_PARAMS 8

typedef struct Track {
    int id, type;             /* type 2 = player track, 3 = export track */
    int rate, channels;
    int16_t *pcm;             /* interleaved samples */
    long frames;
    double pos;               /* position in frames */
    int playing, end_pending;
    float volume;
    int sync_ms;
    int nfx;
    struct { int id; float param[MAX_PARAMS]; } fx[MAX_FX];
    jobject ref;              /* global ref to the object given to addTrack */
    struct Track *next;
} Track;

static JavaVM *jvm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static pthread_once_t thread_once = PTHREAD_ONCE_INIT;

/* Everything below is guarded by mu. */
static Track *tracks;
static int rate = DEFAULT_RATE;
static int live_playback, export_mode;
static double last_tick;      /* time of the last advance() */
static int recording;
static char *voice_path;       /* <path>.data, written at stop */
static FILE *rec_file;        /* <path>.track, header patched at stop */
static double rec_start;
static long rec_frames;

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static Track *find(int id)
{
    for (Track *t = tracks; t; t = t->next)
        if (t->id == id)
            return t;
    return NULL;
}

/* The settings of track id; an id with no audio (the microphone) gets a channel of its own.
 * Call locked. */
static Track *channel(int id)
{
    Track *t = find(id);
    if (!t && (t = calloc(1, sizeof *t))) {
        t->id = id;
        t->rate = rate;
        t->channels = 1;
        t->volume = 1.0f;
        t->next = tracks;
        tracks = t;
    }
    return t;
}

/* Takes track id out of the list and returns it (NULL if unknown). Call locked. */
static Track *unlink_track(int id)
{
    for (Track **pp = &tracks; *pp; pp = &(*pp)->next) {
        if ((*pp)->id == id) {
            Track *t = *pp;
            *pp = t->next;
            return t;
        }
    }
    return NULL;
}

static void free_track(JNIEnv *env, Track *t)
{
    if (t->ref)
        (*env)->DeleteGlobalRef(env, t->ref);
    free(t->pcm);
    free(t);
}

/* ---- WAV files ---- */

static unsigned rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned long rd32(const unsigned char *p) { return rd16(p) | (unsigned long)rd16(p + 2) << 16; }
static void wr16(unsigned char *p, unsigned v) { p[0] = v & 255; p[1] = v >> 8 & 255; }
static void wr32(unsigned char *p, unsigned long v) { wr16(p, v & 0xffff); wr16(p + 2, v >> 16); }

static void write_header(FILE *f, int srate, int ch, long frames)
{
    unsigned char h[44];
    unsigned long bytes = (unsigned long)frames * ch * 2;
    memcpy(h, "RIFF", 4);
    wr32(h + 4, 36 + bytes);
    memcpy(h + 8, "WAVEfmt ", 8);
    wr32(h + 16, 16);
    wr16(h + 20, 1);
    wr16(h + 22, ch);
    wr32(h + 24, srate);
    wr32(h + 28, (unsigned long)srate * ch * 2);
    wr16(h + 32, ch * 2);
    wr16(h + 34, 16);
    memcpy(h + 36, "data", 4);
    wr32(h + 40, bytes);
    fwrite(h, 1, sizeof h, f);
}

/* Clips n frames of ch channels of float samples to 16 bits and appends them to f. */
static void write_frames(FILE *f, const float *s, long n, int ch)
{
    unsigned char buf[CHUNK * 2 * 2];
    long total = n * ch;
    for (long i = 0; i < total;) {
        long k = 0;
        for (; k < CHUNK * 2 && i < total; k++, i++) {
            float v = s[i];
            int x = v > 32767 ? 32767 : v < -32768 ? -32768 : (int)v;
            wr16(buf + 2 * k, (unsigned)x);
        }
        fwrite(buf, 2, k, f);
    }
}

/* Reads a 16-bit PCM WAV file into t. Returns 0 on success. */
static int load_wav(const char *path, Track *t)
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return 1;
    unsigned char *d = NULL;
    long size = -1;
    if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 12 && fseek(f, 0, SEEK_SET) == 0
            && (d = malloc(size)) && fread(d, 1, size, f) != (size_t)size)
        size = -1;
    fclose(f);
    int err = 2;
    if (d && size >= 12 && !memcmp(d, "RIFF", 4) && !memcmp(d + 8, "WAVE", 4)) {
        int have_fmt = 0;
        for (long p = 12; p + 8 <= size;) {
            unsigned long len = rd32(d + p + 4);
            const unsigned char *body = d + p + 8;
            long avail = size - (p + 8);
            if (!memcmp(d + p, "fmt ", 4) && len >= 16 && avail >= 16) {
                t->channels = rd16(body + 2);
                t->rate = (int)rd32(body + 4);
                have_fmt = rd16(body) == 1 && rd16(body + 14) == 16 && t->rate > 0
                        && (t->channels == 1 || t->channels == 2);
                if (!have_fmt)
                    break;
            } else if (!memcmp(d + p, "data", 4) && have_fmt) {
                long bytes = len < (unsigned long)avail ? (long)len : avail;
                t->frames = bytes / (2 * t->channels);
                t->pcm = malloc((t->frames * t->channels + 1) * sizeof(int16_t));
                if (t->pcm) {
                    for (long i = 0; i < t->frames * t->channels; i++)
                        t->pcm[i] = (int16_t)rd16(body + 2 * i);
                    err = 0;
                }
                break;
            }
            if (len > (unsigned long)avail)
                break;
            p += 8 + len + (len & 1);
        }
    }
    free(d);
    return err;
}

/* ---- engine ---- */

/* Moves playing tracks to time t_now; while recording, appends what the player tracks
 * produced to the .track file. Marks player tracks that reached their end. Call locked. */
static void advance(double t_now)
{
    double dt = t_now - last_tick;
    last_tick = t_now;
    if (dt < 0)
        dt = 0;
    if (recording) {
        long target = (long)((t_now - rec_start) * rate);
        float buf[CHUNK * 2];
        for (long done = 0, n = target - rec_frames; done < n;) {
            long m = n - done < CHUNK ? n - done : CHUNK;
            memset(buf, 0, sizeof buf);
            for (Track *t = tracks; t; t = t->next) {
                if (t->type != 2 || !t->playing)
                    continue;
                for (long k = 0; k < m; k++) {
                    long f = (long)(t->pos + (double)(done + k) * t->rate / rate);
                    if (f < t->frames) {
                        buf[2 * k] += t->pcm[f * t->channels];
                        buf[2 * k + 1] += t->pcm[f * t->channels + t->channels - 1];
                    }
                }
            }
            write_frames(rec_file, buf, m, 2);
            done += m;
        }
        if (target > rec_frames)
            rec_frames = target;
    }
    for (Track *t = tracks; t; t = t->next) {
        if (!t->playing)
            continue;
        t->pos += dt * t->rate;
        if (t->pos >= t->frames) { /* stop and rewind, ready to play again */
            t->pos = 0;
            t->playing = 0;
            if (t->type == 2)
                t->end_pending = 1;
        }
    }
}

static int busy(void)
{
    if (recording)
        return 1;
    for (Track *t = tracks; t; t = t->next)
        if (t->playing || t->end_pending)
            return 1;
    return 0;
}

/* Calls obj.name(sig) with an optional int argument; a missing method is ignored.
 * Returns non-zero if the Java method threw. */
static int call_java(JNIEnv *env, jobject obj, const char *name, const char *sig, jint arg)
{
    if (!obj)
        return 0;
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!m) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    (*env)->CallVoidMethod(env, obj, m, arg);
    return (*env)->ExceptionCheck(env);
}

static void *engine_main(void *unused)
{
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "LiveMicEngine", NULL };
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, &args) != JNI_OK)
        return NULL;
    struct timespec tick = { 0, TICK_NS };
    pthread_mutex_lock(&mu);
    for (;;) {
        while (!busy())
            pthread_cond_wait(&wake, &mu);
        pthread_mutex_unlock(&mu);
        nanosleep(&tick, NULL);
        pthread_mutex_lock(&mu);
        advance(now());
        /* own refs, so a removeTrack meanwhile cannot invalidate them */
        jobject ended[16];
        int n = 0;
        for (Track *t = tracks; t && n < 16; t = t->next) {
            if (t->end_pending) {
                t->end_pending = 0;
                if (t->ref)
                    ended[n++] = (*env)->NewGlobalRef(env, t->ref);
            }
        }
        if (n) {
            pthread_mutex_unlock(&mu);
            for (int i = 0; i < n; i++) {
                if (call_java(env, ended[i], "nativeTrackEndCalled", "()V", 0)) {
                    (*env)->ExceptionDescribe(env);
                    (*env)->ExceptionClear(env);
                }
                (*env)->DeleteGlobalRef(env, ended[i]);
            }
            pthread_mutex_lock(&mu);
        }
    }
    return NULL;
}

static void start_engine_thread(void)
{
    pthread_t th;
    if (pthread_create(&th, NULL, engine_main, NULL) == 0)
        pthread_detach(th);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* ---- JNI entry points (argument order as the Java callers use them) ---- */

JNIEXPORT jint JNICALL J(init)(JNIEnv *env, jclass cls, jint fs, jint frames_per_buffer)
{
    pthread_once(&thread_once, start_engine_thread);
    pthread_mutex_lock(&mu);
    rate = fs > 0 ? fs : DEFAULT_RATE;
    last_tick = now();
    pthread_mutex_unlock(&mu);
    return 0;
}

/* Returns a malloc'd copy of the Java string s followed by ext, or NULL. */
static char *jpath(JNIEnv *env, jstring s, const char *ext)
{
    const char *p = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (!p)
        return NULL;
    char *r = malloc(strlen(p) + strlen(ext) + 1);
    if (r) {
        strcpy(r, p);
        strcat(r, ext);
    }
    (*env)->ReleaseStringUTFChars(env, s, p);
    return r;
}

JNIEXPORT void JNICALL J(stopRecord)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    if (!recording) {
        pthread_mutex_unlock(&mu);
        return;
    }
    advance(now());
    fseek(rec_file, 0, SEEK_SET);
    write_header(rec_file, rate, 2, rec_frames);
    fclose(rec_file);
    rec_file = NULL;
    recording = 0;
    char *voice = voice_path;
    long frames = rec_frames;
    int srate = rate;
    voice_path = NULL;
    pthread_mutex_unlock(&mu);
    /* the voice: silence, as long as the recording */
    FILE *f = fopen(voice, "wb");
    free(voice);
    if (!f)
        return;
    write_header(f, srate, 1, frames);
    static const char zeros[4096];
    for (long left = frames * 2; left > 0; left -= sizeof zeros)
        fwrite(zeros, 1, left < (long)sizeof zeros ? (size_t)left : sizeof zeros, f);
    fclose(f);
}

JNIEXPORT void JNICALL J(startRecord)(JNIEnv *env, jclass cls, jstring path)
{
    J(stopRecord)(env, cls);
    char *track = jpath(env, path, ".track"), *voice = jpath(env, path, ".data");
    FILE *f = track && voice ? fopen(track, "wb") : NULL;
    free(track);
    if (!f) {
        free(voice);
        return;
    }
    pthread_mutex_lock(&mu);
    advance(now());
    write_header(f, rate, 2, 0);
    rec_file = f;
    voice_path = voice;
    rec_start = last_tick;
    rec_frames = 0;
    recording = 1;
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL J(addTrack)(JNIEnv *env, jclass cls, jobject obj, jint type, jint id, jstring path)
{
    Track *t = calloc(1, sizeof *t);
    char *p = jpath(env, path, "");
    int err = t && p ? load_wav(p, t) : 1;
    free(p);
    if (err) {
        free(t); /* load_wav allocates nothing on failure */
        return err;
    }
    t->id = id;
    t->type = type;
    t->volume = 1.0f;
    t->ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_lock(&mu);
    Track *old = unlink_track(id); /* same id again: replace */
    t->next = tracks;
    tracks = t;
    pthread_mutex_unlock(&mu);
    if (old)
        free_track(env, old);
    return 0;
}

JNIEXPORT void JNICALL J(removeTrack)(JNIEnv *env, jclass cls, jint id)
{
    pthread_mutex_lock(&mu);
    Track *t = unlink_track(id);
    pthread_mutex_unlock(&mu);
    if (t)
        free_track(env, t);
}

JNIEXPORT void JNICALL J(setSyncValue)(JNIEnv *env, jclass cls, jint ms, jint id)
{
    pthread_mutex_lock(&mu);
    Track *t = channel(id);
    if (t)
        t->sync_ms = ms;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL J(setVolume)(JNIEnv *env, jclass cls, jint id, jfloat volume)
{
    pthread_mutex_lock(&mu);
    Track *t = channel(id);
    if (t)
        t->volume = volume;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL J(setLivePlayback)(JNIEnv *env, jclass cls, jboolean state)
{
    pthread_mutex_lock(&mu);
    live_playback = state;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL J(setExportMode)(JNIEnv *env, jclass cls, jboolean state)
{
    pthread_mutex_lock(&mu);
    export_mode = state;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL J(addEffect)(JNIEnv *env, jclass cls, jint id, jint effect)
{
    pthread_mutex_lock(&mu);
    Track *t = channel(id);
    int i = 0;
    while (t && i < t->nfx && t->fx[i].id != effect)
        i++;
    if (t && i == t->nfx && i < MAX_FX) {
        memset(&t->fx[i], 0, sizeof t->fx[i]);
        t->fx[i].id = effect;
        t->nfx++;
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL J(removeEffect)(JNIEnv *env, jclass cls, jint id, jint effect)
{
    pthread_mutex_lock(&mu);
    Track *t = find(id);
    for (int i = 0; t && i < t->nfx; i++) {
        if (t->fx[i].id == effect) {
            t->fx[i] = t->fx[--t->nfx];
            break;
        }
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL J(effectParamChanged)(JNIEnv *env, jclass cls, jint id, jint effect, jint param, jfloat val)
{
    pthread_mutex_lock(&mu);
    Track *t = channel(id);
    for (int i = 0; t && i < t->nfx; i++)
        if (t->fx[i].id == effect && param >= 0 && param < MAX_PARAMS)
            t->fx[i].param[param] = val;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jdoubleArray JNICALL J(getTrackMetaData)(JNIEnv *env, jclass cls, jint id)
{
    jdouble v[2];
    pthread_mutex_lock(&mu);
    Track *t = find(id);
    if (t) {
        v[0] = t->frames * 1000.0 / t->rate;
        v[1] = t->rate;
    }
    pthread_mutex_unlock(&mu);
    if (!t)
        return NULL;
    jdoubleArray a = (*env)->NewDoubleArray(env, 2);
    if (a)
        (*env)->SetDoubleArrayRegion(env, a, 0, 2, v);
    return a;
}

JNIEXPORT jfloatArray JNICALL J(getPeakValue)(JNIEnv *env, jclass cls, jint id)
{
    jfloat v[2] = { 0, 0 };
    pthread_mutex_lock(&mu);
    Track *t = find(id);
    if (t) {
        long end = (long)t->pos, start = end - t->rate / 10;
        int l = 0, r = 0;
        for (long f = start < 0 ? 0 : start; f < end && f < t->frames; f++) {
            int a = abs(t->pcm[f * t->channels]);
            int b = abs(t->pcm[f * t->channels + t->channels - 1]);
            if (a > l) l = a;
            if (b > r) r = b;
        }
        v[0] = l / 32768.0f;
        v[1] = r / 32768.0f;
    }
    pthread_mutex_unlock(&mu);
    jfloatArray a = (*env)->NewFloatArray(env, 2);
    if (a)
        (*env)->SetFloatArrayRegion(env, a, 0, 2, v);
    return a;
}

JNIEXPORT void JNICALL J(playerEvent)(JNIEnv *env, jclass cls, jint id, jint event, jlong value)
{
    pthread_mutex_lock(&mu);
    advance(now());
    Track *t = find(id);
    if (t && event == 0) {
        t->playing = value != 0;
        pthread_cond_signal(&wake);
    } else if (t && event == 3) {
        double pos = (double)value * t->rate / 1000.0;
        t->pos = pos < 0 ? 0 : pos > t->frames ? t->frames : pos;
    }
    pthread_mutex_unlock(&mu);
}

/* Mixes output frames [start, start+n) of all export tracks into s (stereo). Call locked. */
static void mix_export(float *s, long start, long n, int srate)
{
    memset(s, 0, n * 2 * sizeof *s);
    for (Track *t = tracks; t; t = t->next) {
        if (t->type != 3)
            continue;
        for (long j = 0; j < n; j++) {
            double sec = (double)(start + j) / srate - t->sync_ms / 1000.0;
            if (sec < 0)
                continue;
            long f = (long)(sec * t->rate + 0.5);
            if (f >= t->frames)
                break;
            s[2 * j] += t->pcm[f * t->channels] * t->volume;
            s[2 * j + 1] += t->pcm[f * t->channels + t->channels - 1] * t->volume;
        }
    }
}

JNIEXPORT void JNICALL J(exportAudio)(JNIEnv *env, jclass cls, jobject activity, jlong length_ms, jint format, jstring path)
{
    char *name = jpath(env, path, format == 1 ? ".mp3" : ".wav");
    FILE *f = name ? fopen(name, "wb") : NULL;
    free(name);
    if (f) {
        pthread_mutex_lock(&mu);
        int srate = rate;
        pthread_mutex_unlock(&mu);
        long total = length_ms > 0 ? (long)(length_ms * srate / 1000) : 0;
        write_header(f, srate, 2, total);
        float buf[CHUNK * 2];
        int next_report = 0;
        for (long done = 0;; ) {
            int pct = total ? (int)(done * 100 / total) : 100;
            if (pct >= next_report) {
                next_report = pct / 10 * 10 + 10;
                if (call_java(env, activity, "changeProgress", "(I)V", pct / 10 * 10)) {
                    fclose(f);
                    return; /* leave the Java exception pending for the caller */
                }
            }
            if (done >= total)
                break;
            long n = total - done < CHUNK ? total - done : CHUNK;
            pthread_mutex_lock(&mu);
            mix_export(buf, done, n, srate);
            pthread_mutex_unlock(&mu);
            write_frames(f, buf, n, 2);
            done += n;
        }
        fclose(f);
    }
    call_java(env, activity, "exportCompleted", "()V", 0);
}

JNIEXPORT void JNICALL J(destroy)(JNIEnv *env, jclass cls)
{
    J(stopRecord)(env, cls); /* a recording in progress is finished normally */
    pthread_mutex_lock(&mu);
    Track *list = tracks;
    tracks = NULL;
    rate = DEFAULT_RATE;
    live_playback = export_mode = 0;
    pthread_mutex_unlock(&mu);
    while (list) {
        Track *next = list->next;
        free_track(env, list);
        list = next;
    }
}

/* ---- test probe: host.EngineProbe reads back what the engine was told ---- */

#define P(name) Java_host_EngineProbe_##name

JNIEXPORT jboolean JNICALL P(live)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    jboolean v = live_playback != 0;
    pthread_mutex_unlock(&mu);
    return v;
}

JNIEXPORT jfloat JNICALL P(volume)(JNIEnv *env, jclass cls, jint id)
{
    pthread_mutex_lock(&mu);
    Track *t = find(id);
    jfloat v = t ? t->volume : -1;
    pthread_mutex_unlock(&mu);
    return v;
}

JNIEXPORT jint JNICALL P(sync)(JNIEnv *env, jclass cls, jint id)
{
    pthread_mutex_lock(&mu);
    Track *t = find(id);
    jint v = t ? t->sync_ms : 0;
    pthread_mutex_unlock(&mu);
    return v;
}

/* The effect's parameters on track id, or null when the effect is not on it. */
JNIEXPORT jfloatArray JNICALL P(effect)(JNIEnv *env, jclass cls, jint id, jint effect)
{
    jfloat v[MAX_PARAMS];
    int found = 0;
    pthread_mutex_lock(&mu);
    Track *t = find(id);
    for (int i = 0; t && i < t->nfx; i++) {
        if (t->fx[i].id == effect) {
            memcpy(v, t->fx[i].param, sizeof v);
            found = 1;
        }
    }
    pthread_mutex_unlock(&mu);
    if (!found)
        return NULL;
    jfloatArray a = (*env)->NewFloatArray(env, MAX_PARAMS);
    if (a)
        (*env)->SetFloatArrayRegion(env, a, 0, MAX_PARAMS, v);
    return a;
}
