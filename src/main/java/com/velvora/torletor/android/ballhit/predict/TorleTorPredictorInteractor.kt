/*
 * Turns a block of raw audio samples into a yes/no prediction. executePrediction cuts the samples
 * into hop-sized slices and runs each through a fresh FFT wrapper. It stacks the absolute values
 * into a spectrogram, adding a zero frame when there are exactly 14, then transposes it to
 * frequency by time. It squares and converts the values with powerToDb, divides them by 80 and
 * copies them into three identical channels for the interpreter. terminateProcessing closes the
 * interpreter, so it is the last call. debugPrint filters log output by depth and level and
 * indents it.
 */
package com.velvora.torletor.android.ballhit.predict

import android.util.Log

/**
 *  Interactor, performing business logic. Takes raw audio samples as input, return Boolean response
 */
class TorleTorPredictorInteractor @JvmOverloads constructor(private val interpreter: BallHitCustomModelInterpreter,
    private val configuration: PreprocessingConfiguration = PreprocessingConfiguration.DEFAULT
) {
    /**
     * Linear scan that keeps the largest element seen; it feeds the FFT diagnostics log.
     */
    fun findMax(row: FloatArray): Float {
        var max = Float.NEGATIVE_INFINITY
        row.forEach {
            if (it > max) {
                max = it
            }
        }
        return max
    }

    fun executePrediction(data: FloatArray): Boolean {
        // The whole input is one segment, though the loop below accepts any number.
        val segments = listOf(data)
        debugPrint("No of segments: ${segments.size}")

        // The wrapper is built and its native setup rerun on every call, so each prediction starts
        // its FFT state afresh.
        val predictor = AubioFftPredictor(configuration)
        predictor.initBeforePreprocessing()

        val spectrogram = mutableListOf<Array<Float>>()

        for(segment in segments) {
            val hopSize = configuration.hopSize
            // Example with hopSize 512 and 7000 samples: starts run 0, 512, ..., 6656, giving 14
            // slices. The last slice holds 344 samples plus 168 zeros, and its count of 14 then
            // triggers the extra zero frame below.
            for (sliceStart in 0 until segment.size step hopSize) {
                // Every slice handed to performFft is exactly hopSize long, so a short final slice
                // is zero-padded.
                val slice = if (sliceStart + hopSize > segment.size) {
                    // Slice needs to be zero padded
                    val slicePadding = (sliceStart + hopSize) - segment.size
                    val emptyPadding = FloatArray(slicePadding) { _ -> 0.0f }
                    segment.sliceArray(sliceStart until segment.size) + emptyPadding
                } else {
                    segment.sliceArray(sliceStart until sliceStart + hopSize)
                }

                debugPrint("SLICE#${sliceStart / hopSize + 1}:\n${slice.contentToString()}", logDepth = 1)

                val result = predictor.performFft(slice)
                // Extra diagnostics for the ninth slice (index 8) only: its maximum and bins 200
                // to 299.
                if (result != null && sliceStart / hopSize == 8) {
                    Log.d(TAG, "FFT segment fft max: ${findMax(result)}")
                    Log.d(TAG, "FFT segment fft: [${result.slice(200 until 300).joinToString(", ")}]")
                }

                // A null FFT result aborts the whole prediction instead of skipping the frame, so
                // the spectrogram never has gaps.
                if (result == null) {
                    val msg = "ERROR in performing FFT on segment [${segment.size}]: ${segment.take(5)}"
                    debugPrint(msg, logDepth = 1, logLevel = LOG_E)
                    throw ArithmeticException(msg)
                } else {
                    debugPrint("norm=${result.take(10)}", logDepth = 1)
                    // The absolute values of one FFT output form one time frame.
                    spectrogram += result.map { Math.abs(it) }.toTypedArray()
                }
            }
        }
        // With exactly 14 slices, one more zero-filled slice is run through the FFT and its result appended
        if (spectrogram.size == 14) {
            val slice = FloatArray(configuration.hopSize) { _ -> 0.0f }

            val result = predictor.performFft(slice)
            if (result == null) {
                val msg = "ERROR in performing FFT on last dummy segment"
                debugPrint(msg, logDepth = 1, logLevel = LOG_E)
                throw ArithmeticException(msg)
            } else {
                spectrogram += result.map { Math.abs(it) }.toTypedArray()
            }
        }
        // Reached only for empty input, since any non-empty input yields at least one slice; the
        // model is not called.
        if (spectrogram.size == 0) {
            debugPrint("Spectrogram are empty for [${data.size}]:${data.take(5)}...")
            return false
        }

        // At the end - spectrogram will be np.Array with dimension [spectogram_len x frequency_bins]
        // And we want it to be [freq_bins x spectogram_len]
        val img = MathHelper.transposeMatrix(spectrogram.toTypedArray())
        // Squaring turns magnitudes into power before powerToDb.
        val imgPower =
            MathHelper.powerToDb(
                MathHelper.mapMatrix(img) { x ->
                    x * x
                },
                MIN_DB,
                MAX_DB
            )

        val freqBins = imgPower.size
        // The column count comes from the first row, so every row is taken to be that long.
        val spectogramLen = imgPower[0].size
        debugPrint("image dimensions ${freqBins},${spectogramLen} vs expected 513,15")
        // Shape is batch 1 by 3 channels by freqBins by spectogramLen, the layout runInference
        // flattens.
        val imageData = Array( // BATCH_SIZE == 1
            1
        ) {
            Array(
                3
            ) {
                Array(
                    freqBins
                ) {
                    Array(
                        spectogramLen
                    )
                    { 0f }
                }
            }
        }
        // Moving data to Float Buffer - CHANNELS = 3 - copying monochrome value to each channel
        for (channel in 0 until 3) {
            for (x in 0 until freqBins) {
                for (y in 0 until spectogramLen) {
                    // Uses the same MAX_DB passed to powerToDb; for example, -40 becomes -0.5.
                    val value = imgPower[x][y] / MAX_DB
                    imageData[0][channel][x][y] = value
                }
            }
        }
        val result = interpreter.runInference(imageData)
        debugPrint("Predictor finished work. Result = ${result}", logDepth = 0, logLevel = LOG_D)
        return result
    }

    /**
     * Scales the image to 0..1 by its minimum and maximum and quantises it to byte levels. It then
     * resizes to a spatialSize square, maps back to 0..1 and repeats the result into three
     * channels under one batch entry.
     */
    private fun preprocessSpectrogram(image: Array<Array<Float>>, configuration: PreprocessingConfiguration): Array<Array<Array<Array<Float>>>> {
        val min = MathHelper.findMin(image)
        val max = MathHelper.findMax(image)
        val img_scaled = MathHelper.mapMatrix(image) { x ->(x - min) / (max - min) }

        // Example: 0.5 becomes 127.5, then byte 127, which colorise turns into about 0.498.
        val pixel = { x: Float -> (x * 255.0f).toUInt().toUByte() }
        val colorise = { z: UByte -> z.toUInt().toFloat() / 255.0f }
        return arrayOf(
            // BATCH_SIZE=1
            MathHelper
                .resizeArrayLinear(
                    MathHelper
                        .mapMatrixTyped(img_scaled) {
                            pixel(it)
                        },
                    newWidth = configuration.spatialSize,
                    newHeight = configuration.spatialSize
                )
                .let {
                    MathHelper.mapMatrixTyped(it) { i ->
                        colorise(i)
                    }
                }
                // color -> RGB
                .let { arrayOf(it, it, it) }
        )
    }



    /**
     * Closes the interpreter passed in, which stops inference for every holder of that
     * interpreter.
     */
    fun terminateProcessing() {
        debugPrint("Terminating processing")
        interpreter.clear()
    }

    /**
     * Cuts the input into windowLength chunks, starting every windowLength samples and
     * zero-padding the last. For example, windowLength 512 and 1100 samples give chunks at 0, 512
     * and 1024, the last holding 76 samples and 436 zeros.
     */
    private fun splitBySegments(input: FloatArray, configuration: PreprocessingConfiguration): List<FloatArray> {
        if (configuration.windowLength < configuration.stepLength) {
            debugPrint("Warning: configuration is having windowLength < stepLength, some data may be lost")
        }
        return (0 until input.size step configuration.windowLength)
            .map { i ->
                val retVal = input.copyOfRange(i, Math.min(i + configuration.windowLength, input.size))
                if (retVal.size < configuration.windowLength) {
                    // zero pad to windowLength
                    retVal.copyOf(configuration.windowLength)
                } else retVal
            }
            .toMutableList()
            .also {
                // Sums the last windowLength/8 samples, 64 for 512; a tail whose values cancel to
                // zero also counts as silent.
                if (!it.isEmpty() && it.last().takeLast(configuration.windowLength / 8).sum() != 0.0f) {
                    // The tail of the last segment is not silent, so one more empty segment is appended
                    it.add(FloatArray(configuration.windowLength) { 0.0f })
                }
            }
    }

    /**
     * Function serves for printing various levels of logs at different workflow points.
     * Can hide more of less verbose logs depending on [LOGS_NO_DEEPER_THAN_LEVEL] and [SHOW_ONLY_LOGS] properties
     * [message] is a text of log
     * [logDepth] used to display human readable representation on how deep we are currently processing
     * [logLevel] used to represent development category and processing point. Can be:
     *        [LOG_V] - informative messages, even the big ones. Has to be displayed always
     *        [LOG_D] - debug logs only if we're investigating considerable details
     *        [LOG_E] - error logs are always displayed
     */
    private fun debugPrint(message: String, logDepth: Int = 0, logLevel: Int = LOG_V) {
        if (logDepth > LOGS_NO_DEEPER_THAN_LEVEL){
            return
        }
        if (SHOW_ONLY_LOGS.isNotEmpty() && !SHOW_ONLY_LOGS.contains(logLevel)) {
            return
        }
        // Depth 1 gives "|-> message", so nesting shows as leading bars.
        val msg = "|".repeat(logDepth) + "-> " + message
        // Any level other than the three constants throws IllegalArgumentException.
        when (logLevel) {
            LOG_D -> Log.d(javaClass.name, msg)
            LOG_E -> Log.e(javaClass.name, msg)
            LOG_V -> Log.v(javaClass.name, msg)
            else -> throw IllegalArgumentException()
        }
        // Records the depth of the last printed message; filtered messages leave it unchanged.
        prevDebugDepth = logDepth
    }
    private var prevDebugDepth = 0

    companion object {
        private const val debugEnabled = true
        /**
         * The floor and the dynamic range that executePrediction passes to powerToDb.
         */
        private const val MIN_DB = 1e-10F
        private const val MAX_DB = 80.0F
        /**
         * Level codes accepted by debugPrint.
         */
        private const val LOG_V = 0
        private const val LOG_D = 1
        private const val LOG_E = 2
        /**
         * Used to specify which level of logs has to be printed.
         * If list is empty - all the logs will displayed. Error logs should be displayed always (for better insights on when we might have problems)
         */
        private val SHOW_ONLY_LOGS = listOf<Int>(LOG_D, LOG_E, LOG_V)
        /**
         * Number of nested levels for functions that will be displayed for debug purposes. Set to a really big value to get all possible logs.
         * Would be usually enough to capture top-level calls that denote execution sequence and not the bottom level to avoid noise
         */
        private const val LOGS_NO_DEEPER_THAN_LEVEL = 1000
    }
}



/**
 * Tag for the direct Log.d calls in executePrediction; debugPrint logs under the class name
 * instead.
 */
private const val TAG = "MlHitPredictor"
