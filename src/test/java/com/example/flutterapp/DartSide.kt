/*
 * Plays the Dart side of the app's channels for the tests and the start's example: it calls
 * methods and listens to event streams by channel name through the engine's messenger, idling the
 * main looper so that the events the app posts there arrive.
 */
package com.example.flutterapp

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.io.DataOutputStream
import java.io.File
import java.util.Random

class DartSide(private val messenger: BinaryMessenger) {
    /** The handler's answer: its value, "<error CODE: message>", NOT_IMPLEMENTED or NO_ANSWER. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = NO_ANSWER
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                answer = "<error $errorCode: $errorMessage>"
            }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        return answer
    }

    /** Listens for the given time, then cancels; the events received, errors as "<error CODE: message>". */
    fun listen(channel: String, arguments: Any?, millis: Long): List<Any?> {
        val events = mutableListOf<Any?>()
        val listening = messenger.listen(channel, arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                events += "<error $errorCode: $errorMessage>"
            }
            override fun endOfStream() {}
        })
        check(listening) { "No stream handler on $channel" }
        idleFor(millis)
        messenger.cancel(channel, null)
        idleFor(100)
        return events
    }

    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        const val NOT_IMPLEMENTED = "<not implemented>"
        const val NO_ANSWER = "<no answer>"
    }
}

/** Writes raw 16-bit mono PCM: faint noise with a loud, fast-decaying clap at each given second. */
fun writeClaps(pcm: File, rate: Int, seconds: Double, vararg claps: Double): File {
    val random = Random(7)
    DataOutputStream(pcm.outputStream().buffered()).use { out ->
        for (i in 0 until (seconds * rate).toInt()) {
            var sample = random.nextInt(17) - 8
            for (clap in claps) {
                val age = i - (clap * rate).toInt()
                if (age in 0 until rate / 10) {
                    sample += ((random.nextDouble() * 2 - 1) * 20000 * Math.exp(-age * 40.0 / rate)).toInt()
                }
            }
            out.writeShort(java.lang.Short.reverseBytes(sample.toShort()).toInt())
        }
    }
    return pcm
}

/** Waits for the WAV file that the capture thread writes from its PCM file after a cancel. */
fun awaitWav(wav: File, pcm: File): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (!(wav.length() > 44 && wav.length() == pcm.length() + 44) && System.currentTimeMillis() < end) {
        Thread.sleep(20)
    }
    return wav.length() == pcm.length() + 44
}
