/*
 * Writes samples through the app's own WAV writer, pcmToWav, and reads them back with
 * WavFormatAudioReader from bytes, from a stream and from the assets, expecting each sample as
 * value / 32768.
 */
package com.velvora.torletor.android.ballhit.read

import com.torletor.detector.LevelMeterCaptureHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class WavFormatAudioReaderTest {
    @get:Rule val folder = TemporaryFolder()
    private val reader = WavFormatAudioReader()

    @Test
    fun decodesTheWavFilesTheAppWrites() {
        // The extremes give exactly −1 for −32768, and 32767/32768, just under 1, for 32767.
        val samples = shortArrayOf(0, 1000, -1000, 32767, -32768)
        val pcm = folder.newFile("take.pcm")
        // Five shorts fill ten bytes, and the short view takes the buffer's little-endian order.
        pcm.writeBytes(ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }.array())
        val wav = folder.newFile("take.wav")
        LevelMeterCaptureHandler().pcmToWav(pcm, wav)

        val expected = FloatArray(samples.size) { samples[it] / 32768f }
        assertArrayEquals(expected, reader.loadWavFromBytes(wav.readBytes()), 0f)
        assertArrayEquals(expected, reader.loadWavFromStream(wav.inputStream()), 0f)
        // Bytes that are not a WAV file give an empty array.
        assertEquals(0, reader.loadWavFromBytes("not a wav file".toByteArray()).size)
    }

    @Test
    fun readsWavAssets() {
        val assets = RuntimeEnvironment.getApplication().assets
        // The ramp asset runs from −30000 in steps of 600, so 100 samples end at 29400.
        val ramp = FloatArray(100) { (it * 600 - 30000) / 32768f }
        assertArrayEquals(ramp, reader.readWavAsset(assets, "wav/ramp.wav"), 0f)

        // loadWavFromAssets maps each file name in the folder to its samples.
        val all = reader.loadWavFromAssets(assets, "wav")
        assertEquals(setOf("ramp.wav"), all.keys)
        assertArrayEquals(ramp, all["ramp.wav"], 0f)
    }
}
