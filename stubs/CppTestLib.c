/*
 * A plain stand-in for CppTestLib, the game's own native library, which is outside code and not
 * part of this project. It runs no game: it defines the three JNI functions that MainActivity
 * declares and reports what each is handed, one line a report, on standard error and appended to
 * CppTestLib.log in the files dir that setAssetManager hands it. Nothing goes to standard output.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define PACKET_SIZE 20

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char logPath[4096];
static jbyte lastPacket[PACKET_SIZE];
static jsize lastLength = -1;

static void report(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    fputs("CppTestLib: ", stderr);
    vfprintf(stderr, format, args);
    fputc('\n', stderr);
    va_end(args);

    FILE *log = logPath[0] ? fopen(logPath, "a") : NULL;
    if (log) {
        va_start(args, format);
        vfprintf(log, format, args);
        fputc('\n', log);
        va_end(args);
        fclose(log);
    }
}

static uint32_t readLittleEndian(const jbyte *bytes)
{
    const uint8_t *b = (const uint8_t *) bytes;
    return b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24;
}

static float readFloat(const jbyte *bytes)
{
    uint32_t bits = readLittleEndian(bytes);
    float value;
    memcpy(&value, &bits, sizeof value);
    return value;
}

JNIEXPORT void JNICALL
Java_com_dorleRel_AndroidShim_MainActivity_setAssetManager(JNIEnv *env, jclass cls,
                                                          jobject assetManager, jstring filesDir)
{
    pthread_mutex_lock(&lock);
    logPath[0] = '\0';
    if (filesDir) {
        const char *dir = (*env)->GetStringUTFChars(env, filesDir, NULL);
        snprintf(logPath, sizeof logPath, "%s/CppTestLib.log", dir);
        report("setAssetManager: assetManager %s, filesDir %s",
               assetManager ? "present" : "null", dir);
        (*env)->ReleaseStringUTFChars(env, filesDir, dir);
    } else {
        report("setAssetManager: assetManager %s, filesDir null", assetManager ? "present" : "null");
    }
    // A new log starts with the next packet, whatever the last one was.
    lastLength = -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_dorleRel_AndroidShim_MainActivity_mainFunction(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    report("mainFunction: game started");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_dorleRel_AndroidShim_MainActivity_updateFunction(JNIEnv *env, jclass cls, jbyteArray data)
{
    jsize length = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte packet[PACKET_SIZE] = {0};
    if (data) {
        (*env)->GetByteArrayRegion(env, data, 0, length < PACKET_SIZE ? length : PACKET_SIZE, packet);
    }

    pthread_mutex_lock(&lock);
    // Equal frames come 60 times a second: only a packet that differs from the last is reported.
    if (length != lastLength || memcmp(packet, lastPacket, PACKET_SIZE) != 0) {
        memcpy(lastPacket, packet, PACKET_SIZE);
        lastLength = length;
        if (length < PACKET_SIZE) {
            report("updateFunction: %d bytes, too short", (int) length);
        } else {
            report("updateFunction: %d bytes, width %d height %d touch %g %g"
                   " down %d up %d lostFocus %d gainedFocus %d",
                   (int) length, (int32_t) readLittleEndian(packet),
                   (int32_t) readLittleEndian(packet + 4), readFloat(packet + 8),
                   readFloat(packet + 12), packet[16], packet[17], packet[18], packet[19]);
        }
    }
    pthread_mutex_unlock(&lock);
}
