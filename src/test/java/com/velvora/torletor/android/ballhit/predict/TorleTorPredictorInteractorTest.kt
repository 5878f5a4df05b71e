/*
 * Runs TorleTorPredictorInteractor on a 14 × 512 window with the model read from resources. The
 * interpreter answers 1 when the mean of its float input is below −0.5, so the window's content
 * decides the result.
 */
package com.velvora.torletor.android.ballhit.predict

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TorleTorPredictorInteractorTest {
    private val interpreter = BallHitCustomModelInterpreter(RuntimeEnvironment.getApplication().resources,
            "mobilenet_v3_stft_segments_sigmoid_alpha10_th08_3ch_roll_adj_back_ls_air_single_segment.tflite")
    /**
     * The interactor is built here without a configuration and reused across the test's steps.
     */
    private val interactor = TorleTorPredictorInteractor(interpreter)
    private val window = FloatArray(14 * 512)

    @Test
    fun silenceIsNoHitAndAClickIsAHit() {
        assertFalse(interactor.executePrediction(window))
        // A single sample of 0.9 in silence is enough to turn no hit into a hit.
        window[3000] = 0.9f
        assertTrue(interactor.executePrediction(window))
    }

    @Test
    fun aFailedFftThrows() {
        // aubio refuses a hop longer than the FFT, so every segment's FFT fails.
        val refused = PreprocessingConfiguration(22050, 256, 512, 256, 512, 512)
        assertThrows(ArithmeticException::class.java) {
            TorleTorPredictorInteractor(interpreter, refused).executePrediction(window)
        }
    }

    @Test
    fun terminateProcessingClosesTheInterpreter() {
        // After this, the closed interpreter's run throws IllegalStateException, and the exception
        // reaches the caller.
        interactor.terminateProcessing()
        // Empty input never reaches the closed model.
        assertFalse(interactor.executePrediction(FloatArray(0)))
        assertThrows(IllegalStateException::class.java) { interactor.executePrediction(window) }
    }
}
