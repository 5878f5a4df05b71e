/*
 * JNI behind WavFormatAudioReader: decodes a RIFF/WAVE file held in memory into float samples in
 * [-1, 1). It reads 16-bit PCM, averages more channels into one, and throws java.io.IOException for
 * bytes it can't decode.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static uint32_t le32(const uint8_t *p) {
    return (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
}

static uint16_t le16(const uint8_t *p) {
    return (uint16_t) (p[0] | p[1] << 8);
}

static jfloatArray fail(JNIEnv *env, jbyte *bytes, jbyteArray wavBytes, const char *message) {
    (*env)->ReleaseByteArrayElements(env, wavBytes, bytes, JNI_ABORT);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    return NULL;
}

JNIEXPORT jfloatArray JNICALL
Java_com_velvora_torletor_android_ballhit_read_WavFormatAudioReader_loadWavAssetNative(
        JNIEnv *env, jobject thiz, jbyteArray wavBytes) {
    jsize size = (*env)->GetArrayLength(env, wavBytes);
    jbyte *bytes = (*env)->GetByteArrayElements(env, wavBytes, NULL);
    const uint8_t *wav = (const uint8_t *) bytes;
    if (size < 12 || memcmp(wav, "RIFF", 4) != 0 || memcmp(wav + 8, "WAVE", 4) != 0) {
        return fail(env, bytes, wavBytes, "Not a RIFF/WAVE file");
    }
    uint16_t format = 0, channels = 0, bits = 0;
    const uint8_t *data = NULL;
    uint32_t dataSize = 0;
    for (jsize pos = 12; pos + 8 <= size; ) {
        uint32_t chunkSize = le32(wav + pos + 4);
        uint32_t available = (uint32_t) (size - pos - 8);
        if (memcmp(wav + pos, "fmt ", 4) == 0 && chunkSize >= 16 && available >= 16) {
            format = le16(wav + pos + 8);
            channels = le16(wav + pos + 10);
            bits = le16(wav + pos + 22);
        } else if (memcmp(wav + pos, "data", 4) == 0) {
            data = wav + pos + 8;
            dataSize = chunkSize < available ? chunkSize : available;
            break;
        }
        if (chunkSize > available) {
            break;
        }
        pos += 8 + chunkSize + (chunkSize & 1);
    }
    if (format != 1 || bits != 16 || channels == 0) {
        return fail(env, bytes, wavBytes, "Not a 16-bit PCM WAV file");
    }
    if (data == NULL) {
        return fail(env, bytes, wavBytes, "No data chunk in the WAV file");
    }
    jsize frames = (jsize) (dataSize / (2u * channels));
    float *samples = malloc(sizeof(float) * (frames > 0 ? frames : 1));
    for (jsize i = 0; i < frames; i++) {
        float sum = 0;
        for (uint16_t c = 0; c < channels; c++) {
            sum += (int16_t) le16(data + 2 * ((size_t) i * channels + c)) / 32768.0f;
        }
        samples[i] = sum / channels;
    }
    (*env)->ReleaseByteArrayElements(env, wavBytes, bytes, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, frames);
    (*env)->SetFloatArrayRegion(env, result, 0, frames, samples);
    free(samples);
    return result;
}
