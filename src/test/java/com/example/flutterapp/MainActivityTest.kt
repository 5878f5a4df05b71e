/*
 * Launches MainActivity under Robolectric and plays the Dart side with DartSide. JUnit makes a new
 * instance for each test, so each test has its own engine and plug-ins. The audio tests hand
 * MicrophoneStandIn a clap file, listen for longer than it lasts, then check the events and the
 * WAV file written.
 */
package com.example.flutterapp

import com.example.flutterapp.device.MicrophoneStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * setup() runs create, start and resume; onCreate builds the engine and registers the plug-ins
     * whose channels the tests call.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(controller.get().flutterEngine.dartExecutor.binaryMessenger)

    @Test
    fun buildConfigChannelAnswersItsTwoNames() {
        assertEquals(BuildConfig.AUTH_LINK, dart.call("build_config.methodChannel", "getAuthLink"))
        assertEquals(BuildConfig.APPLICATION_ID, dart.call("build_config.methodChannel", "getBundleId"))
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("build_config.methodChannel", "getVersion"))
    }

    @Test
    fun mlHitDetectorSendsTrueForEachWindowWithAClap() {
        // Windows are 14 x 512 samples: claps in the first and third, faint noise in the second
        // and fourth.
        MicrophoneStandIn.play(writeClaps(folder.newFile("claps.pcm"), 22050, 1.3, 0.1, 0.75))
        // The claps fall at samples 0.1 × 22050 = 2205, in window 0 (samples 0–7167), and 0.75 ×
        // 22050 = 16537, in window 2 (14336–21503); the list has only two entries, so a window
        // without a clap adds no event.
        assertEquals(listOf(true, true), dart.listen("mlHitDetector.eventChannel", null, 1600))
        assertEquals(null, dart.call("mlHitDetector.methodChannel", "firstHitFalse"))
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("mlHitDetector.methodChannel", "firstHit"))
    }

    @Test
    fun onsetModeSendsHitsAndRecordsAWavFile() {
        MicrophoneStandIn.play(writeClaps(folder.newFile("claps.pcm"), 22050, 1.3, 0.3, 0.9))
        val wav = File(folder.root, "take.wav")
        val events = dart.listen("mic_levelmeter_streamer.eventChannel",
                mapOf("sampleRate" to 22050, "audioFilePath" to wav.path), 1400)

        assertEquals(listOf(true, true), events)
        // The capture is expected to leave its raw PCM as pcmaudio.pcm in the WAV file's folder.
        val pcm = File(folder.root, "pcmaudio.pcm")
        // awaitWav waits up to 5 s for the WAV file to be the PCM plus 44 header bytes.
        assertTrue(awaitWav(wav, pcm))
        // The header fields are little-endian: channel count at offset 22, sample rate at 24, bits
        // per sample at 34 and data size at 40.
        val header = ByteBuffer.wrap(wav.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(1, header.getShort(22).toInt()) // mono
        assertEquals(22050, header.getInt(24))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals(pcm.length(), header.getInt(40).toLong())

        // A sample rate the recorder refuses ends the record thread with an error event.
        assertEquals(listOf("<error AUDIO_RECORD_INITIALIZE_ERROR: AudioRecord can't initialize>"),
                dart.listen("mic_levelmeter_streamer.eventChannel", mapOf("sampleRate" to 1000), 300))
    }

    @Test
    fun levelModeStreamsTheMicrophoneLevel() {
        MicrophoneStandIn.play(writeClaps(folder.newFile("claps.pcm"), 44100, 0.6, 0.2))
        val levels = dart.listen("mic_levelmeter_streamer.eventChannel",
                mapOf("needMicLevel" to true, "audioFilePath" to File(folder.root, "level.wav").path), 700)

        assertTrue(levels.size > 5)
        // Each level event must be a Float, and the clap must lift at least one above 0.3.
        assertTrue(levels.map { it as Float }.max() > 0.3f)
        assertTrue(awaitWav(File(folder.root, "level.wav"), File(folder.root, "pcmaudio.pcm")))
    }

    @Test
    fun destroyingTheActivityDetachesThePlugin() {
        assertEquals(null, dart.call("mic_levelmeter_streamer.methodChannel", "firstHitTrue"))
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("mic_levelmeter_streamer.methodChannel", "firstHit"))
        // onDestroy destroys the engine, whose registry detaches every plug-in; afterwards the
        // call answers not-implemented, and listen finds no stream handler, so DartSide's check
        // throws.
        controller.pause().stop().destroy()
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("mic_levelmeter_streamer.methodChannel", "firstHitTrue"))
        assertThrows(IllegalStateException::class.java) {
            dart.listen("mic_levelmeter_streamer.eventChannel", null, 0)
        }
    }
}
