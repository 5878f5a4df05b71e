/*
 * Registers one LevelMeterCaptureHandler as both the method-call handler and the stream handler on
 * two named channels, so flags sent over the method channel reach the same object that serves the
 * event stream. Detaching unregisters both. The constants fix the 16-bit mono capture format and
 * the file-copy buffer size.
 */
package com.torletor.detector

import android.media.AudioFormat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

internal const val TAG = "AudioCaptureStream"
internal const val TRANSFER_BUFFER_SIZE = 10240 // 10 KiB
internal const val AUDIO_FORMAT =AudioFormat.ENCODING_PCM_16BIT
internal const val CHANNEL_CONFIG=AudioFormat.CHANNEL_IN_MONO
class DetectorPlugin: FlutterPlugin {
    private lateinit var channel : MethodChannel
    private lateinit var eventChannel : EventChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // A single instance is shared on purpose, so both channels act on one shared capture
        // state.
        val streamHandler = LevelMeterCaptureHandler()

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mic_levelmeter_streamer.methodChannel")
        channel.setMethodCallHandler(streamHandler)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "mic_levelmeter_streamer.eventChannel")
        eventChannel.setStreamHandler(streamHandler)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }
}
