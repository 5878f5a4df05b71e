/*
 * Holds audio and image preprocessing sizes. DEFAULT gives sample rate 22050, FFT size 2048, hop
 * 512, spatial size 256, and window and step length 512.
 */
package com.velvora.torletor.android.ballhit.predict

class PreprocessingConfiguration(
    // Part Audio Preprocessing Configs
    val sampleRate: Int,
    val fft: Int,
    val hopSize: Int,

    // Part Image Preprocessing Configs
    val spatialSize: Int,

    val windowLength: Int,
    val stepLength: Int
) {
    companion object {
        val DEFAULT = PreprocessingConfiguration(22050, 2048, 512, 256, 512, 512)
    }
}
