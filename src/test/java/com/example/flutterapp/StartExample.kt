/*
 * The start: Robolectric hosts MainActivity as Android would launch it, and this example plays the
 * Dart side. It asks the build-config channel, then lets the microphone play a WAV file (-Dwav=...,
 * or one with three claps that it writes itself) to the ML hit detector and to the detector
 * plug-in's onset and level modes, printing what comes back.
 */
package com.example.flutterapp

import com.example.flutterapp.device.MicrophoneStandIn
import com.torletor.detector.LevelMeterCaptureHandler
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(controller.get().flutterEngine.dartExecutor.binaryMessenger)
        for (method in listOf("getAuthLink", "getBundleId", "getVersion")) {
            println("build_config.methodChannel $method -> ${dart.call("build_config.methodChannel", method)}")
        }

        val folder = Files.createTempDirectory("flutterapp").toFile()
        val wav = System.getProperty("wav").orEmpty().ifEmpty { defaultWav(folder).path }
        val millis = (MicrophoneStandIn.play(File(wav)) * 1000).toLong() + 500
        println("Microphone plays $wav")

        val hits = dart.listen("mlHitDetector.eventChannel", null, millis)
        println("mlHitDetector.eventChannel -> ${hits.size} events: ${hits.joinToString()}")
        println("mlHitDetector.methodChannel firstHitFalse -> ${dart.call("mlHitDetector.methodChannel", "firstHitFalse")}")

        for (needMicLevel in listOf(false, true)) {
            val output = File(folder, if (needMicLevel) "level.wav" else "onset.wav")
            val events = dart.listen("mic_levelmeter_streamer.eventChannel",
                    mapOf("needMicLevel" to needMicLevel, "audioFilePath" to output.path), millis)
            if (needMicLevel) {
                println("Level mode -> ${events.size} levels, max ${events.maxOfOrNull { it as Float }}")
            } else {
                println("Onset mode -> ${events.size} events: ${events.joinToString()}")
            }
            awaitWav(output, File(folder, "pcmaudio.pcm"))
            println("  wrote ${output.path}, ${output.length()} bytes")
        }
        controller.pause().stop().destroy()
    }

    /** Three claps in two and a half seconds of faint noise, written as the app writes its WAV files. */
    private fun defaultWav(folder: File): File {
        val wav = File(folder, "claps.wav")
        LevelMeterCaptureHandler().pcmToWav(writeClaps(File(folder, "claps.pcm"), 44100, 2.5, 0.45, 1.1, 1.75), wav)
        return wav
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartExample::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
