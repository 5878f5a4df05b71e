/*
 * Captures microphone audio for a Flutter event stream in one of two modes, chosen by the onListen
 * arguments. In onset mode, a TarsosDSP dispatcher emits true on each detected percussion hit
 * while a second thread records raw PCM. In level mode, only the PCM thread runs, and a 30 ms
 * timer emits currentAmplitudeValue. Both modes share isCapturing, which keeps the record loop
 * running until onCancel calls stopRecording. The record thread then closes the PCM file and wraps
 * it into a WAV file at audioPath.
 */
package com.torletor.detector

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder.AudioSource
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.io.android.AudioDispatcherFactory
import be.tarsos.dsp.onsets.PercussionOnsetDetector

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Timer
import java.util.TimerTask

class LevelMeterCaptureHandler : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Volatile because the timer's posted block reads it on the main thread; stopRecording resets
     * it to zero.
     */
    @Volatile private var currentAmplitudeValue : Float = 0f
    private var dispatcher: AudioDispatcher? = null
    private var thread: Thread? = null
    private var punchThread: Thread? = null
    /**
     * Set on the platform thread in start and stop, and polled by the record thread's loop;
     * volatile so that loop sees the false set by stopRecording and exits.
     */
    @Volatile private var isCapturing: Boolean = false
    /**
     * Used both for the AudioRecord format and for the WAV header, so the header describes the
     * captured rate; it stays 44100 unless onListen passes an Int.
     */
    private var sampleRate: Int = 44100
    private var events: EventChannel.EventSink? = null
    private var timer: Timer? = null
    /**
     * Every event is posted through this main-looper handler rather than sent from the detector or
     * timer threads.
     */
    private val uiThreadHandler: Handler = Handler(Looper.getMainLooper())
    private var lastHit=0.0101f
    private var silenceLevel=0.3
    private var hitCoefficient=1.8
    private var isFirstHit=true

    /*
        Audio path to where we capture mic values to be translated into a wave file
     */
    private var pcmAudioPath: String? = null
    private var audioPath: String? = null




    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {

        Log.d(TAG,"onListen started")

        var shouldSendMicLevels = false
        if (arguments != null &&  arguments is Map<*, *>) {


            @Suppress("UNCHECKED_CAST") val map = arguments as Map<String, Any>?

            val sampleRateArgs = map?.get("sampleRate")
            if (sampleRateArgs != null && sampleRateArgs is Int) {
                sampleRate = sampleRateArgs
            }

            val silenceLevelArgs = map?.get("silenceLevel")
            Log.d("TAG", silenceLevelArgs.toString())
            if (silenceLevelArgs != null && silenceLevelArgs is Double) {
                // Stored 10% above the supplied value, e.g. 0.5 becomes 0.55; a value that is not
                // a Double leaves the previous level in place.
                silenceLevel = silenceLevelArgs*1.1
            }

            val hitCoefficientArgs = map?.get("hitCoefficient")
            if (hitCoefficientArgs != null && hitCoefficientArgs is Double) {
                hitCoefficient = hitCoefficientArgs
            }

            val needMicValues = map?.get("needMicLevel")
            if (needMicValues != null && needMicValues is Boolean) {
                shouldSendMicLevels = needMicValues
            }

            val tempAudioPath = map?.get("audioFilePath")
            if (tempAudioPath != null && tempAudioPath is String) {
                audioPath = tempAudioPath
                // The PCM scratch file goes in the target's directory, e.g. dir/take.wav gives
                // dir/pcmaudio.pcm; a path without a slash leaves pcmAudioPath as it was.
                val index=audioPath!!.lastIndexOf("/")
                if(index>=0)
                {
                    pcmAudioPath=audioPath!!.substring(0,index+1)+"pcmaudio.pcm"
                }
            }

        }
        // Saved before any thread or timer starts, so their posts reach this sink.
        this.events = events

        // When needMicLevel is absent or not a Boolean, onset detection is the mode used.
        if (shouldSendMicLevels) {
            startStreamingMicLevel()
        } else {
            startRecording()
        }
    }

    override fun onCancel(arguments: Any?) {
        Log.d(TAG, "onListen canceled")
        stopRecording()
    }

    private fun startRecording() {
        // Returns early while either thread reference is set, so a second onListen before onCancel
        // starts nothing new.
        if (thread != null || punchThread!=null) {
            return
        }
        Log.d(TAG, "Starting Recording")
        // Onset detection runs at a fixed 22050 Hz with 1024-sample buffers and no overlap,
        // independent of the sampleRate used for the PCM file.
        dispatcher=AudioDispatcherFactory.fromDefaultMicrophone(22050, 1024,0)
        // Sensitivity 48 and threshold 4 go to the detector; each onset posts true, and the
        // handler ignores the onset time and salience.
        val percussionDetector=PercussionOnsetDetector(22050F, 1024,
                {_,_ ->
                    uiThreadHandler.post {
                        events?.success(true)
                    }
                },48.0,4.0)
        dispatcher?.addAudioProcessor(percussionDetector)
        // The dispatcher is a Runnable and processes microphone buffers on its own thread until
        // stopRecording calls stop.
        punchThread=Thread(dispatcher,"Audio Dispatcher")
        punchThread!!.start()
        // Set before the record thread starts, so its loop does not exit at once.
        isCapturing = true
        thread = Thread(Runnable {
            record()
        })
        thread!!.start()
    }


    private fun startStreamingMicLevel() {
        if (thread != null) {
            return
        }
        Log.d(TAG, "Starting level streaming")
        isCapturing = true
        thread = Thread(Runnable {
            record()
        })
        thread!!.start()

        timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                uiThreadHandler.post {
                    if (isCapturing && events != null) {
                        events!!.success(currentAmplitudeValue)
                    }
                }
            }
        }
        // Fires with no delay and then every 30 ms, about 33 values per second; the isCapturing
        // check inside the posted block drops ticks that land after stop.
        timer!!.schedule(timerTask, 0,30)
    }

    private fun stopRecording() {

        if (timer != null) {
            timer!!.cancel()
            timer = null
        }

        if(dispatcher!=null)
            dispatcher!!.stop()
        // Clearing both thread references is what lets a later onListen start again; the threads
        // end on their own once the dispatcher stops and isCapturing turns false.
        punchThread=null
        isCapturing = false
        thread = null
        currentAmplitudeValue = 0f
        lastHit=0.0101f

        Log.d(TAG, "Stopping Recording")
    }

    private fun record() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)

        // The minimum buffer for 16-bit mono at sampleRate sizes both the AudioRecord and each
        // read.
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate,CHANNEL_CONFIG, AUDIO_FORMAT)
        Log.d(TAG, "Min buf size: $bufferSize")

        val audioRecord = try { AudioRecord.Builder()
                .setAudioSource(AudioSource.MIC)
                .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AUDIO_FORMAT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(CHANNEL_CONFIG)
                        .build())
                .setBufferSizeInBytes(bufferSize)
                .build() } catch (e: Exception) { null }

        // A recorder the builder refuses (microphone busy, unsupported sample rate) ends this
        // thread; the error goes to the stream on the main thread.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            uiThreadHandler.post { events?.error("AUDIO_RECORD_INITIALIZE_ERROR", "AudioRecord can't initialize", null) }
            audioRecord?.release()
            return
        }
        val buffer = ByteArray(bufferSize)

        // Noise suppression is attached to this recorder's audio session only when the device
        // offers it, and released with the recorder.
        var noiseSuppressor: NoiseSuppressor? = null
        if(NoiseSuppressor.isAvailable()){
            noiseSuppressor=NoiseSuppressor.create(audioRecord.audioSessionId)
            noiseSuppressor?.setEnabled(true)
            Log.i(TAG,"NoiseSuppressor enabled")
        }

        var isInit=false
        var fileOutputStream:FileOutputStream?=null

        try {
            // The PCM file is opened only when onListen derived pcmAudioPath; otherwise the audio
            // is read and discarded.
            if(pcmAudioPath!=null)
            {
                fileOutputStream=FileOutputStream(pcmAudioPath)
                isInit=true
            }
        }catch (e:Exception){
            Log.d(TAG,e.toString())
        }


        audioRecord.startRecording()

        Log.d(TAG, "Starting mic")

        // Loops until isCapturing turns false; read and write errors are logged and the loop
        // continues.
        while (isCapturing) {
            try {
                 val read = audioRecord.read(buffer, 0, bufferSize)
                 // The level is the buffer's peak absolute 16-bit sample, scaled to 0..1.
                 var peak = 0
                 for (i in 0 until read - 1 step 2) {
                     peak = maxOf(peak, Math.abs((buffer[i].toInt() and 0xff) or (buffer[i + 1].toInt() shl 8)))
                 }
                 currentAmplitudeValue = minOf(peak, 32767) / 32767f

                 if(isInit && fileOutputStream!=null) {
                     fileOutputStream.write(buffer)
                }

            }catch (e:Exception){
                Log.d(TAG,e.toString())
            }




        }
        // Conversion runs on this thread after the loop, so the WAV file appears only once capture
        // has stopped.
        if(fileOutputStream!=null) {
            try {
                fileOutputStream.close()
                pcmToWav(File(pcmAudioPath!!),File(audioPath!!))
            }catch (e:Exception){
                Log.d(TAG,e.toString())
            }
        }
        Log.d(TAG, "Stopping recording")
        audioRecord.stop()
        audioRecord.release()
        noiseSuppressor?.release()
    }


    /**
     * Writes a 44-byte WAV header for 16-bit mono PCM, then the raw bytes. The RIFF size is 36
     * plus the data length, because it counts everything after its own 8-byte prefix. Errors are
     * logged, not rethrown.
     */
    @Throws(IOException::class)
    fun pcmToWav(input: File, output: File?) {
        val inputSize = input.length().toInt()

        try {
            FileOutputStream(output).use { output ->
                writeToOutput(output, "RIFF") // chunk id
                writeIntToOutput(output, 36 + inputSize) // chunk size
                writeToOutput(output, "WAVE") // format
                writeToOutput(output, "fmt ") // subchunk 1 id
                writeIntToOutput(output, 16) // subchunk 1 size
                writeShortToOutput(output, 1) // audio format (1 = PCM)
                writeShortToOutput(output, 1) // number of channels
                writeIntToOutput(output, sampleRate) // sample rate
                // Each mono 16-bit frame is 2 bytes, so the byte rate is sampleRate times 2, e.g.
                // 44100 gives 88200.
                writeIntToOutput(output, sampleRate * 2 * 8 / 8) // byte rate
                writeShortToOutput(output, 2) // block align
                writeShortToOutput(output, 16) // bits per sample
                writeToOutput(output, "data") // subchunk 2 id
                writeIntToOutput(output, inputSize) // subchunk 2 size
                FileInputStream(input).use { copy(it, output) }
            }
        }catch (e:Exception){
            Log.d(TAG,e.toString())
        }
    }

    @Throws(IOException::class)
    fun writeToOutput(output: OutputStream, data: String) {
        for (element in data) {
            output.write(element.code)
        }
    }

    @Throws(IOException::class)
    fun writeIntToOutput(output: OutputStream, data: Int) {
        // Bytes are written little-endian, as WAV requires: 16 becomes 10 00 00 00 in hex.
        output.write(data shr 0 and 0xff)
        output.write(data shr 8 and 0xff)
        output.write(data shr 16 and 0xff)
        output.write(data shr 24 and 0xff)
    }

    @Throws(IOException::class)
    fun writeShortToOutput(output: OutputStream, data: Int) {
        output.write(data shr 0 and 0xff)
        output.write(data shr 8 and 0xff)
    }

    @Throws(IOException::class)
    fun copy(source: InputStream, output: OutputStream): Long {
        return copy(source, output, TRANSFER_BUFFER_SIZE)
    }

    /**
     * Returns the number of bytes copied; it closes the source but leaves output for the caller to
     * close.
     */
    @Throws(IOException::class)
    fun copy(source: InputStream, output: OutputStream, bufferSize: Int): Long {
        var read: Int
        val buffer = ByteArray(bufferSize)
        var size: Long = 0
        while (source.read(buffer).also { read = it } != -1) {
            output.write(buffer, 0, read)
            size += read.toLong()
        }
        source.close()
        return size
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only these two method names change state, setting isFirstHit to false or true, and
        // answer; any other method answers not-implemented.
        if (call.method == "firstHitFalse") {
            isFirstHit=false
            result.success(null)
        }else if (call.method == "firstHitTrue") {
           isFirstHit=true
           result.success(null)
        } else {
            result.notImplemented()
        }

    }
}
