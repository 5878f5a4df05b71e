/*
 * Sealed error type for the FFT wrapper; its single case carries a fixed message about calling
 * initBeforePreprocessing before performFft.
 */
package com.velvora.torletor.android.ballhit.predict

sealed class AubioPredictorException(message: String) : Exception(message) {
    object AubioPredictorNonInitializedException : AubioPredictorException("Aubio predictor is not initialized. Make sure that you've called initBeforePreprocessing() before launching performFft()")
}
