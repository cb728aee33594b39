/* Stand-in for native-lib, the app's JNI part (the device's audio streams and the link cipher):
 * capture (readStream) gives a steady 400 Hz tone at 8000 Hz, playout (playStream) takes the
 * frames and counts them, the stream calls succeed, and oboeEncrypt/oboeDecrypt leave the bytes
 * as they are (the cipher left no trace). Calls return 0 on success, as the dialog expects. */
#include <jni.h>

#define TONE_LEN 20 /* one period of 400 Hz at 8000 Hz */

static jshort sTone[TONE_LEN];
static int iTonePos = -1;
static long lFramesPlayed = 0;

static void tone_init(void)
{
    /* sine by the recurrence y[n] = 2cos(w)y[n-1] - y[n-2], w = 2pi*400/8000 */
    double c2 = 1.9021130325903071, y1 = 0.0, y2 = 0.0, y;
    int i;
    for (i = 0; i < TONE_LEN; i++) {
        y = (i == 0) ? 0.0 : (i == 1 ? 0.30901699437494745 : c2 * y1 - y2);
        sTone[i] = (jshort) (8000.0 * y);
        y2 = y1;
        y1 = y;
    }
    iTonePos = 0;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_openStreams(JNIEnv *env, jobject obj, jint framesPerBurst,
        jint frameRates, jint bufferReserve, jint numberProps, jboolean bAggression, jboolean bBT, jboolean bRate,
        jboolean bPool, jboolean bMute, jint localID, jboolean bEncyrpted)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_adjustStream(JNIEnv *env, jobject obj, jshortArray outSound)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_closeStreams(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_startStreams(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_pauseStreams(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_readStream(JNIEnv *env, jobject obj, jshortArray inSound)
{
    jsize n = (*env)->GetArrayLength(env, inSound), i;
    jshort *p = (*env)->GetShortArrayElements(env, inSound, NULL);
    if (p == NULL) return -1;
    if (iTonePos < 0) tone_init();
    for (i = 0; i < n; i++) {
        p[i] = sTone[iTonePos];
        if (++iTonePos == TONE_LEN) iTonePos = 0;
    }
    (*env)->ReleaseShortArrayElements(env, inSound, p, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_playStream(JNIEnv *env, jobject obj, jshortArray outSound)
{
    lFramesPlayed += (*env)->GetArrayLength(env, outSound);
    return 0;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_oboeEncrypt(JNIEnv *env, jobject obj, jbyteArray buff, jint length)
{
    return length;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_oboeDecrypt(JNIEnv *env, jobject obj, jbyteArray buff, jint length)
{
    return length;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_oboeInit(JNIEnv *env, jobject obj)
{
    return 0;
}
