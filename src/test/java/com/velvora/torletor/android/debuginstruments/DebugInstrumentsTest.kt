/*
 * Checks the debug readers against mock files in the assets, and compareDelta on a small pair of
 * arrays.
 */
package com.velvora.torletor.android.debuginstruments

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DebugInstrumentsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun readsMockDataFromAssets() {
        val array = MockReader.read4darray(context.resources, "mock/array4d.txt")
        assertEquals(listOf(1, 1, 1), listOf(array.size, array[0].size, array[0][0].size))
        assertEquals(listOf(-1.5f, 2f, 0.0025f), array[0][0][0].toList())

        assertArrayEquals(floatArrayOf(1f, 2.5f), read1dArrayFromFile(context, "mock/array1d.txt"), 0f)
        // A missing asset gives null rather than an exception.
        assertNull(read1dArrayFromFile(context, "mock/missing.txt"))
        assertEquals(mapOf("hit.wav" to 0.9f, "miss.wav" to 0.1f), readPredCsvFromFile(context, "mock/preds.csv"))
    }

    @Test
    fun compareDeltaComparesTheCommonPrefixOfAbsoluteValues() {
        // Only the first two pairs count: |−0.5| and |0.2| differ by 0.3, and |1| and |−1| by 0,
        // while 7 has no partner.
        assertEquals(0.3f, compareDelta(floatArrayOf(-0.5f, 1f, 7f), floatArrayOf(0.2f, -1f)), 1e-6f)
    }
}
