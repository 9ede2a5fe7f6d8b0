/*
 * libAudioLibs: the native chiptune sound engine behind MainActivity.
 *
 * Sixteen polyphonic voices play 32-step, 4-bit waveforms with an FC style or an ADSR
 * envelope and an optional pitch sweep, mixed to 16-bit mono.
 *
 * Output device: the phone's audio output is a device and is not rebuilt here. Its stand-in is
 * the player itself: while playing, an engine thread renders one buffer every
 * bufferSize / sampleRate seconds (paced by CLOCK_MONOTONIC with absolute deadlines, never
 * faster) and sends it nowhere. When pushes are requested, each rendered buffer is also handed
 * to MainActivity.onPushAudioBufferFromNative(short[]) on that thread.
 *
 * Threading: all engine state is guarded by one mutex. Java is never called while it is held:
 * the player thread renders under the lock, releases it, then does the callback.
 */
#define _POSIX_C_SOURCE 200809L /* clock_nanosleep */
#include <errno.h>
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JFUNC(ret, name) \
    JNIEXPORT ret JNICALL Java_com_lorletia_lab_picopico_activity_main_MainActivity_native_1##name
#define UNUSED __attribute__((unused))
#define JARGS JNIEnv *env UNUSED, jclass cls UNUSED

#define VOICES 16
#define STEPS 32
#define BUILTIN_WAVES 5
#define SWEEP_OFF 7
#define TICK_HZ 60

enum { ATTACK, DECAY, SUSTAIN, RELEASE };

typedef struct {
    int active, note, age;
    double phase, freq;     /* phase in waveform steps, freq in Hz including sweep */
    int fc_level, fc_count; /* FC envelope level 0..15 and ticks since its last step */
    int sweep, sweep_count; /* sweep offset in semitones and ticks since its last step */
    int stage;              /* ADSR stage */
    double level, release_from;
} Voice;

typedef struct {
    int volume, waveform, env_type, fc_cycle, fc_loop, sweep_cycle, sweep_loop;
    float attack, decay, sustain, release;
} Settings;

static const Settings DEFAULTS = { 15, 0, 0, 0, 0, SWEEP_OFF, 0, 0.0f, 0.0f, 1.0f, 0.0f };

static struct {
    Settings s;
    Voice voices[VOICES];
    int age_counter, tick_acc;
    int (*memories)[STEPS];
    int memory_count;
    int push;
    jobject callback;   /* global ref to the MainActivity receiving pushed buffers */
    jmethodID on_push;
    /* player */
    int player, playing, quit, rate, frames;
    short *buffer;
    pthread_t thread;
} g;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_wake = PTHREAD_COND_INITIALIZER;
static JavaVM *g_vm;
static int builtin[BUILTIN_WAVES][STEPS];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved UNUSED) {
    g_vm = vm;
    g.s = DEFAULTS;
    for (int i = 0; i < STEPS; i++) {
        builtin[0][i] = i < 4 ? 15 : 0;
        builtin[1][i] = i < 8 ? 15 : 0;
        builtin[2][i] = i < 16 ? 15 : 0;
        builtin[3][i] = i < 16 ? 15 - i : i - 16;
        builtin[4][i] = i / 2;
    }
    return JNI_VERSION_1_6;
}

/* ---- synthesis (all called with g_lock held) ---- */

static double note_freq(int note) {
    return 440.0 * pow(2.0, (note - 69) / 12.0);
}

static const int *wave_table(void) {
    int w = g.s.waveform;
    if (w < BUILTIN_WAVES) return builtin[w];
    if (w - BUILTIN_WAVES < g.memory_count) return g.memories[w - BUILTIN_WAVES];
    return builtin[0]; /* the selected memory was removed */
}

static void release_voice(Voice *v) {
    if (0 == g.s.env_type) {
        v->active = 0;
    } else if (RELEASE != v->stage) {
        v->stage = RELEASE;
        v->release_from = v->level;
    }
}

/* One tick of the 60 Hz clock: steps the FC envelopes and the sweeps. */
static void clock_tick(void) {
    int d = g.s.sweep_cycle - SWEEP_OFF;
    for (int i = 0; i < VOICES; i++) {
        Voice *v = &g.voices[i];
        if (!v->active) continue;
        if (g.s.fc_cycle > 0 && ++v->fc_count >= g.s.fc_cycle) {
            v->fc_count = 0;
            if (v->fc_level > 0) v->fc_level--;
            else if (g.s.fc_loop) v->fc_level = 15;
        }
        if (0 == d) {
            v->sweep = v->sweep_count = 0;
        } else if (++v->sweep_count >= abs(d)) {
            int next = v->sweep + (d > 0 ? 1 : -1);
            v->sweep_count = 0;
            if (abs(next) <= 12) v->sweep = next;
            else if (g.s.sweep_loop) v->sweep = 0;
        }
        v->freq = note_freq(v->note + v->sweep);
    }
}

/* Advances the ADSR envelope of a voice by one sample and returns its level 0..1. */
static double adsr_step(Voice *v, double per_second) {
    switch (v->stage) {
    case ATTACK:
        v->level += g.s.attack > 0 ? per_second / (2.0 * g.s.attack) : 1.0;
        if (v->level >= 1.0) { v->level = 1.0; v->stage = DECAY; }
        break;
    case DECAY:
        v->level -= g.s.decay > 0 ? (1.0 - g.s.sustain) * per_second / (2.0 * g.s.decay) : 1.0;
        if (v->level <= g.s.sustain) { v->level = g.s.sustain; v->stage = SUSTAIN; }
        break;
    case SUSTAIN:
        v->level = g.s.sustain;
        break;
    default:
        v->level -= g.s.release > 0 ? v->release_from * per_second / (2.0 * g.s.release) : 1.0;
        if (v->level <= 0.0) { v->level = 0.0; v->active = 0; }
    }
    return v->level;
}

static void render(short *out, int frames) {
    const int *wave = wave_table();
    double scale = 32767.0 / (4 * 7.5) * g.s.volume / 15.0;
    double per_second = 1.0 / g.rate;
    for (int n = 0; n < frames; n++) {
        g.tick_acc += TICK_HZ; /* one tick every rate/60 samples, exactly on average */
        if (g.tick_acc >= g.rate) { g.tick_acc -= g.rate; clock_tick(); }
        double sum = 0.0;
        for (int i = 0; i < VOICES; i++) {
            Voice *v = &g.voices[i];
            if (!v->active) continue;
            double level = 0 == g.s.env_type
                ? (g.s.fc_cycle > 0 ? v->fc_level : 15) / 15.0
                : adsr_step(v, per_second);
            sum += (wave[(int)v->phase] - 7.5) * level;
            v->phase += v->freq * STEPS * per_second;
            while (v->phase >= STEPS) v->phase -= STEPS;
        }
        sum *= scale;
        out[n] = (short)(sum > 32767.0 ? 32767 : sum < -32767.0 ? -32767 : lrint(sum));
    }
}

/* ---- player thread ---- */

static int64_t now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000000000 + ts.tv_nsec;
}

static void push_buffer(JNIEnv *env, jobject cb, jmethodID mid, const short *buf, int frames) {
    jshortArray array = (*env)->NewShortArray(env, frames);
    if (array) {
        (*env)->SetShortArrayRegion(env, array, 0, frames, buf);
        (*env)->CallVoidMethod(env, cb, mid, array);
        (*env)->DeleteLocalRef(env, array);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cb);
}

static void *player_main(void *arg UNUSED) {
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThread(g_vm, (void *)&env, NULL);
    int64_t deadline = 0;
    int resync = 1;
    pthread_mutex_lock(&g_lock);
    int64_t period = (int64_t)g.frames * 1000000000 / g.rate;
    while (!g.quit) {
        if (!g.playing) {
            pthread_cond_wait(&g_wake, &g_lock);
            resync = 1;
            continue;
        }
        render(g.buffer, g.frames);
        jobject cb = g.push && g.callback ? (*env)->NewLocalRef(env, g.callback) : NULL;
        jmethodID mid = g.on_push;
        pthread_mutex_unlock(&g_lock);

        if (cb) push_buffer(env, cb, mid, g.buffer, g.frames);
        /* The next buffer is due one period later; after a pause or a stall, count from now. */
        int64_t now = now_ns();
        if (resync || deadline < now - period) deadline = now;
        resync = 0;
        deadline += period;
        struct timespec ts = { (time_t)(deadline / 1000000000), (long)(deadline % 1000000000) };
        while (EINTR == clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &ts, NULL)) {}

        pthread_mutex_lock(&g_lock);
    }
    pthread_mutex_unlock(&g_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Replaces the callback target. The method ID is looked up here, on the caller's thread. */
static void set_callback(JNIEnv *env, jobject activity) {
    jobject ref = activity ? (*env)->NewGlobalRef(env, activity) : NULL;
    jmethodID mid = NULL;
    if (ref) {
        jclass klass = (*env)->GetObjectClass(env, ref);
        mid = (*env)->GetMethodID(env, klass, "onPushAudioBufferFromNative", "([S)V");
        (*env)->DeleteLocalRef(env, klass);
    }
    pthread_mutex_lock(&g_lock);
    jobject old = g.callback;
    g.callback = ref;
    g.on_push = mid;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* ---- engine and player ---- */

JFUNC(void, createEngine)(JARGS, jint androidVersion UNUSED) {
    pthread_mutex_lock(&g_lock);
    g.s = DEFAULTS;
    memset(g.voices, 0, sizeof g.voices);
    g.tick_acc = 0;
    pthread_mutex_unlock(&g_lock);
}

JFUNC(void, destroyEngine)(JARGS) {
    pthread_mutex_lock(&g_lock);
    int had_player = g.player;
    pthread_t thread = g.thread;
    g.quit = 1;
    g.playing = 0;
    pthread_cond_broadcast(&g_wake);
    pthread_mutex_unlock(&g_lock);
    /* The thread may be inside a Java callback; it needs the lock only after returning. */
    if (had_player) pthread_join(thread, NULL);

    pthread_mutex_lock(&g_lock);
    free(g.buffer);
    free(g.memories);
    jobject old = g.callback;
    g.buffer = NULL;
    g.memories = NULL;
    g.memory_count = 0;
    g.player = g.quit = g.push = 0;
    g.callback = NULL;
    g.on_push = NULL;
    memset(g.voices, 0, sizeof g.voices);
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* Creates a stopped player for 16-bit mono output; format and channel count are fixed. */
JFUNC(void, createAudioPlayer)(JARGS, jobject callback, jint sampleRate, jint bufferSize,
                               jint sampleFormat UNUSED, jint channel UNUSED) {
    set_callback(env, callback);
    pthread_mutex_lock(&g_lock);
    if (!g.player) {
        g.rate = sampleRate;
        g.frames = bufferSize;
        g.buffer = calloc((size_t)bufferSize, sizeof(short));
        g.playing = g.quit = 0;
        g.tick_acc = 0;
        g.player = 0 == pthread_create(&g.thread, NULL, player_main, NULL);
    }
    pthread_mutex_unlock(&g_lock);
}

JFUNC(void, setCallback)(JARGS, jobject callback) {
    set_callback(env, callback);
}

static void set_playing(int playing) {
    pthread_mutex_lock(&g_lock);
    g.playing = playing;
    pthread_cond_broadcast(&g_wake);
    pthread_mutex_unlock(&g_lock);
}

JFUNC(void, playAudioPlayer)(JARGS) { set_playing(1); }
JFUNC(void, pauseAudioPlayer)(JARGS) { set_playing(0); }
JFUNC(void, stopAudioPlayer)(JARGS) { set_playing(0); }

JFUNC(jboolean, aliveAudioPlayer)(JARGS) {
    pthread_mutex_lock(&g_lock);
    jboolean alive = g.player ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_lock);
    return alive;
}

JFUNC(jboolean, isPlayingAudioPlayer)(JARGS) {
    pthread_mutex_lock(&g_lock);
    jboolean playing = g.player && g.playing ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_lock);
    return playing;
}

JFUNC(void, requestPushAudioBuffer)(JARGS, jboolean enabled) {
    pthread_mutex_lock(&g_lock);
    g.push = enabled ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

JFUNC(jboolean, isRequestPushAudioBuffer)(JARGS) {
    pthread_mutex_lock(&g_lock);
    jboolean push = g.push ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_lock);
    return push;
}

/* ---- notes ---- */

JFUNC(void, noteOn)(JARGS, jint note) {
    pthread_mutex_lock(&g_lock);
    Voice *v = NULL;
    for (int i = 0; i < VOICES && !v; i++)
        if (g.voices[i].active && g.voices[i].note == note) v = &g.voices[i];
    int retrigger = NULL != v;
    for (int i = 0; i < VOICES && !v; i++)
        if (!g.voices[i].active) v = &g.voices[i];
    if (!v) { /* all busy: take the oldest voice */
        v = &g.voices[0];
        for (int i = 1; i < VOICES; i++)
            if (g.voices[i].age < v->age) v = &g.voices[i];
    }
    if (!retrigger) {
        v->phase = 0.0;
        v->level = 0.0;
    }
    v->active = 1;
    v->note = note;
    v->age = ++g.age_counter;
    v->fc_level = 15;
    v->fc_count = v->sweep = v->sweep_count = 0;
    v->stage = ATTACK;
    v->freq = note_freq(note);
    pthread_mutex_unlock(&g_lock);
}

JFUNC(void, noteOff)(JARGS, jint note) {
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < VOICES; i++)
        if (g.voices[i].active && g.voices[i].note == note) release_voice(&g.voices[i]);
    pthread_mutex_unlock(&g_lock);
}

JFUNC(void, noteOffAll)(JARGS) {
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < VOICES; i++)
        if (g.voices[i].active) release_voice(&g.voices[i]);
    pthread_mutex_unlock(&g_lock);
}

JFUNC(void, soundOff)(JARGS) {
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < VOICES; i++) g.voices[i].active = 0;
    pthread_mutex_unlock(&g_lock);
}

/* ---- settings ---- */

#define SETTER(name, jtype, field, expr) \
    JFUNC(void, name)(JARGS, jtype value) { \
        pthread_mutex_lock(&g_lock); \
        g.s.field = (expr); \
        pthread_mutex_unlock(&g_lock); \
    }

SETTER(setVolume, jint, volume, value)
SETTER(setEnvelopeType, jint, env_type, value)
SETTER(setFCEnvelopeCycle, jint, fc_cycle, value)
SETTER(setFCEnvelopeLoop, jboolean, fc_loop, value ? 1 : 0)
SETTER(setADSREnvelopeAttack, jfloat, attack, value)
SETTER(setADSREnvelopeDecay, jfloat, decay, value)
SETTER(setADSREnvelopeSustain, jfloat, sustain, value)
SETTER(setADSREnvelopeRelease, jfloat, release, value)
SETTER(setSweepCycle, jint, sweep_cycle, value)
SETTER(setSweepLoop, jboolean, sweep_loop, value ? 1 : 0)

JFUNC(jint, getEnvelopeType)(JARGS) {
    pthread_mutex_lock(&g_lock);
    jint type = g.s.env_type;
    pthread_mutex_unlock(&g_lock);
    return type;
}

JFUNC(void, setADSREnvelope)(JARGS, jfloat attack, jfloat decay, jfloat sustain, jfloat release) {
    pthread_mutex_lock(&g_lock);
    g.s.attack = attack;
    g.s.decay = decay;
    g.s.sustain = sustain;
    g.s.release = release;
    pthread_mutex_unlock(&g_lock);
}

/* Selects a waveform for all voices. MainActivity selects a memory before it sets the memories at
 * start, so any index is kept; wave_table plays the first built-in while that memory is missing. */
JFUNC(void, setWaveform)(JARGS, jint type) {
    pthread_mutex_lock(&g_lock);
    if (type >= 0) g.s.waveform = type;
    pthread_mutex_unlock(&g_lock);
}

/* Copies up to 32 values of a Java int[] into a waveform row, clamped to 0..15. */
static void copy_row(JNIEnv *env, jintArray data, int *row) {
    jint values[STEPS] = { 0 };
    jsize len = data ? (*env)->GetArrayLength(env, data) : 0;
    if (len > STEPS) len = STEPS;
    if (len > 0) (*env)->GetIntArrayRegion(env, data, 0, len, values);
    for (int i = 0; i < STEPS; i++) row[i] = values[i] < 0 ? 0 : values[i] > 15 ? 15 : values[i];
}

JFUNC(void, setWaveformMemories)(JARGS, jobjectArray data) {
    int count = data ? (*env)->GetArrayLength(env, data) : 0;
    int (*rows)[STEPS] = count > 0 ? malloc(sizeof *rows * (size_t)count) : NULL;
    for (int i = 0; i < count; i++) {
        jintArray row = (*env)->GetObjectArrayElement(env, data, i);
        copy_row(env, row, rows[i]);
        (*env)->DeleteLocalRef(env, row);
    }
    pthread_mutex_lock(&g_lock);
    int (*old)[STEPS] = g.memories;
    g.memories = rows;
    g.memory_count = count;
    pthread_mutex_unlock(&g_lock);
    free(old);
}

JFUNC(void, setWaveformMemory)(JARGS, jint position, jintArray data) {
    int row[STEPS];
    copy_row(env, data, row);
    pthread_mutex_lock(&g_lock);
    if (position >= 0 && position < g.memory_count) memcpy(g.memories[position], row, sizeof row);
    pthread_mutex_unlock(&g_lock);
}
