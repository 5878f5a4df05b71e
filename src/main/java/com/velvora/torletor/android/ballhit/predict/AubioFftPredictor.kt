/*
 * Wraps native FFT routines. Creating it loads two native libraries, initBeforePreprocessing
 * passes the configured FFT and hop sizes to native setup, and performFft hands one segment to
 * native code, which may return null.
 */
package com.velvora.torletor.android.ballhit.predict

class AubioFftPredictor(private val config: PreprocessingConfiguration = PreprocessingConfiguration.DEFAULT) {
    init {
        System.loadLibrary("aubio")
        System.loadLibrary("aubio-android")
    }

    // variables used by C++ code
    var fftGrainPtr: Long = 0
    var pvocPtr: Long = 0

    /**
     * Must run before performFft; the Long that commonInit returns is discarded.
     */
    fun initBeforePreprocessing() {
        commonInit(config.fft, config.hopSize)
    }

    fun performFft(segment: FloatArray): FloatArray? {
        return fftOnSegment(segment)
    }

    private external fun commonInit(fftSize: Int, hopSize: Int): Long
    private external fun fftOnSegment(segment: FloatArray): FloatArray?
}
