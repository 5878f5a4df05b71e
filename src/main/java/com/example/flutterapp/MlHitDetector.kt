/*
 * File-private settings for the hit detector: the TensorFlow Lite model file name, a log tag, a
 * transfer buffer size, and mono 16-bit PCM capture. MlHitDetector serves one event stream: while
 * it is listened to, a capture thread records the microphone and hands the samples in windows of
 * 14 hops to TorleTorPredictorInteractor, and each window judged a hit posts true.
 */
package com.example.flutterapp

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder.AudioSource
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import com.velvora.torletor.android.ballhit.predict.BallHitCustomModelInterpreter
import com.velvora.torletor.android.ballhit.predict.PreprocessingConfiguration
import com.velvora.torletor.android.ballhit.predict.TorleTorPredictorInteractor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

private const val BALLHIT_MODEL_NAME =
    "mobilenet_v3_stft_segments_sigmoid_alpha10_th08_3ch_roll_adj_back_ls_air_single_segment.tflite"
private const val TAG = "MlHitDetector"
private const val TRANSFER_BUFFER_SIZE = 10240
/**
 * Each sample is a signed 16-bit value, so two bytes per sample.
 */
private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO

/**
 * Number of hops in one window; the interactor adds the 15th frame the model expects.
 */
private const val HOPS_PER_WINDOW = 14

class MlHitDetector(private val context: Context) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Set on the platform thread in onListen and onCancel, and polled by the capture thread's loop.
     */
    @Volatile private var isCapturing: Boolean = false
    private var thread: Thread? = null
    private var events: EventChannel.EventSink? = null
    /**
     * Every event is posted through this main-looper handler rather than sent from the capture
     * thread.
     */
    private val uiThreadHandler: Handler = Handler(Looper.getMainLooper())
    private var isFirstHit = true

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Log.d(TAG, "onListen started")
        this.events = events
        // A second onListen before onCancel starts nothing new.
        if (thread != null) {
            return
        }
        isCapturing = true
        thread = Thread(Runnable {
            detect()
        })
        thread!!.start()
    }

    override fun onCancel(arguments: Any?) {
        Log.d(TAG, "onListen canceled")
        // The capture thread ends on its own once isCapturing turns false.
        isCapturing = false
        thread = null
    }

    private fun detect() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        val configuration = PreprocessingConfiguration.DEFAULT
        val bufferSize = AudioRecord.getMinBufferSize(configuration.sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT)
        val audioRecord = try { AudioRecord.Builder()
                .setAudioSource(AudioSource.MIC)
                .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AUDIO_FORMAT)
                        .setSampleRate(configuration.sampleRate)
                        .setChannelMask(CHANNEL_CONFIG)
                        .build())
                .setBufferSizeInBytes(bufferSize)
                .build() } catch (e: Exception) { null }
        // A recorder the builder refuses (microphone busy) ends this thread; the error goes to the
        // stream on the main thread.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            uiThreadHandler.post { events?.error("AUDIO_RECORD_INITIALIZE_ERROR", "AudioRecord can't initialize", null) }
            audioRecord?.release()
            return
        }
        val interactor = TorleTorPredictorInteractor(
                BallHitCustomModelInterpreter(context.resources, BALLHIT_MODEL_NAME), configuration)
        val buffer = ShortArray(bufferSize / 2)
        val window = FloatArray(HOPS_PER_WINDOW * configuration.hopSize)
        var filled = 0

        audioRecord.startRecording()
        Log.d(TAG, "Starting mic")
        while (isCapturing) {
            val read = audioRecord.read(buffer, 0, buffer.size)
            for (i in 0 until read) {
                window[filled++] = buffer[i] / 32768f
                // Consecutive windows: each full one is judged, then filling starts again.
                if (filled == window.size) {
                    filled = 0
                    if (interactor.executePrediction(window)) {
                        uiThreadHandler.post {
                            events?.success(true)
                        }
                    }
                }
            }
        }
        Log.d(TAG, "Stopping mic")
        audioRecord.stop()
        audioRecord.release()
        interactor.terminateProcessing()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only these two method names change state, setting isFirstHit to false or true, and
        // answer; any other method answers not-implemented.
        if (call.method == "firstHitFalse") {
            isFirstHit = false
            result.success(null)
        } else if (call.method == "firstHitTrue") {
            isFirstHit = true
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
}
