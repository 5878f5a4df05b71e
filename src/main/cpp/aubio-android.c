/*
 * JNI behind AubioFftPredictor: aubio's phase vocoder turns hop-sized segments into magnitude
 * spectra of fftSize/2+1 bins. commonInit keeps the vocoder and its spectrum buffer in the
 * object's pvocPtr and fftGrainPtr fields; fftOnSegment before commonInit throws
 * AubioPredictorNonInitializedException.
 */
#include <jni.h>
#include <stdint.h>
#include <aubio/aubio.h>

JNIEXPORT jlong JNICALL
Java_com_velvora_torletor_android_ballhit_predict_AubioFftPredictor_commonInit(
        JNIEnv *env, jobject thiz, jint fftSize, jint hopSize) {
    aubio_pvoc_t *pvoc = new_aubio_pvoc((uint_t) fftSize, (uint_t) hopSize);
    cvec_t *fftGrain = new_cvec((uint_t) fftSize);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, cls, "pvocPtr", "J"), (jlong) (intptr_t) pvoc);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, cls, "fftGrainPtr", "J"), (jlong) (intptr_t) fftGrain);
    return (jlong) (intptr_t) pvoc;
}

JNIEXPORT jfloatArray JNICALL
Java_com_velvora_torletor_android_ballhit_predict_AubioFftPredictor_fftOnSegment(
        JNIEnv *env, jobject thiz, jfloatArray segment) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    aubio_pvoc_t *pvoc = (aubio_pvoc_t *) (intptr_t) (*env)->GetLongField(
            env, thiz, (*env)->GetFieldID(env, cls, "pvocPtr", "J"));
    cvec_t *fftGrain = (cvec_t *) (intptr_t) (*env)->GetLongField(
            env, thiz, (*env)->GetFieldID(env, cls, "fftGrainPtr", "J"));
    if (fftGrain == NULL) {
        jclass notInit = (*env)->FindClass(env,
                "com/velvora/torletor/android/ballhit/predict/AubioPredictorException$AubioPredictorNonInitializedException");
        jfieldID instance = (*env)->GetStaticFieldID(env, notInit, "INSTANCE",
                "Lcom/velvora/torletor/android/ballhit/predict/AubioPredictorException$AubioPredictorNonInitializedException;");
        (*env)->Throw(env, (jthrowable) (*env)->GetStaticObjectField(env, notInit, instance));
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, segment);
    /* A vocoder that aubio refused to create, or a segment of another length, gives null. */
    if (pvoc == NULL || (uint_t) length != aubio_pvoc_get_hop(pvoc)) {
        return NULL;
    }
    fvec_t *in = new_fvec((uint_t) length);
    (*env)->GetFloatArrayRegion(env, segment, 0, length, in->data);
    aubio_pvoc_do(pvoc, in, fftGrain);
    del_fvec(in);
    jfloatArray norm = (*env)->NewFloatArray(env, (jsize) fftGrain->length);
    (*env)->SetFloatArrayRegion(env, norm, 0, (jsize) fftGrain->length, fftGrain->norm);
    return norm;
}
