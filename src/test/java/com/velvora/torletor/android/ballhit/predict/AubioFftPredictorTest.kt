/*
 * Checks AubioFftPredictor's FFT. Once initialized, hop-sized blocks of a sine give a spectrum of
 * fft/2 + 1 values that peaks at the sine's bin, and a predictor that was never initialized
 * refuses to run.
 */
package com.velvora.torletor.android.ballhit.predict

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin

// Robolectric, like every test that loads the app's JNI libraries: a library loads in one class loader only.
@RunWith(RobolectricTestRunner::class)
class AubioFftPredictorTest {
    @Test
    fun spectrumPeaksAtTheSineFrequencysBin() {
        val config = PreprocessingConfiguration.DEFAULT
        val predictor = AubioFftPredictor(config)
        predictor.initBeforePreprocessing()
        val bin = 100
        var spectrum: FloatArray? = null
        // The phase runs on across hops through hop × hopSize + i, and bin cycles per fft samples
        // put the peak in bin 100.
        for (hop in 0 until 4) {
            spectrum = predictor.performFft(FloatArray(config.hopSize) { i ->
                sin(2 * PI * bin * (hop * config.hopSize + i) / config.fft).toFloat()
            })
        }

        assertEquals(config.fft / 2 + 1, spectrum!!.size)
        assertEquals(bin, spectrum.indices.maxBy { spectrum[it] })
        // A block one sample short of the hop gives null.
        assertNull(predictor.performFft(FloatArray(config.hopSize - 1)))
    }

    @Test
    fun performFftBeforeInitIsRefused() {
        assertThrows(AubioPredictorException.AubioPredictorNonInitializedException::class.java) {
            AubioFftPredictor().performFft(FloatArray(512))
        }
    }
}
