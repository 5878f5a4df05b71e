/*
 * Checks MathHelper's array routines on small inputs worked by hand: dB scaling and transposing,
 * the resizers, expandDims, concatenate3DMatrices with its refusals, and the text that main
 * prints.
 */
package com.velvora.torletor.android.ballhit.predict

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class MathHelperTest {
    private fun grid(rows: Int, cols: Int, value: (Int, Int) -> Float) = Array(rows) { i -> Array(cols) { j -> value(i, j) } }

    @Test
    fun powerToDbIsZeroAtThePeakAndClipsAtMaxDbBelowIt() {
        // Measured against the peak of 1, 1e-6 is 10·log10(1e-6) = −60 dB, −0.01 is expected at
        // −20, the level of 0.01, and 0 is clipped to −80, 80 dB below the peak.
        val db = MathHelper.powerToDb(arrayOf(arrayOf(1f, -0.01f), arrayOf(1e-6f, 0f)), 1e-10f, 80f)
        assertArrayEquals(arrayOf(0f, -20f), db[0])
        assertEquals(-60f, db[1][0], 1e-4f)
        assertEquals(-80f, db[1][1], 0f)
        assertArrayEquals(arrayOf(arrayOf(1f, 1e-6f), arrayOf(-0.01f, 0f)),
                MathHelper.transposeMatrix(arrayOf(arrayOf(1f, -0.01f), arrayOf(1e-6f, 0f))))
    }

    @Test
    fun resizersKeepAConstantMatrixAndRefuseRaggedRows() {
        val constant = grid(3, 5) { _, _ -> 0.15f }
        // A constant 3×5 grid resized to 4 rows of 7 must stay at 0.15 within 1e-6, whichever
        // resizer is used.
        for (resized in listOf(MathHelper.resizeArrayLinear(constant, 4, 7), MathHelper.resizeArrayBilinear(constant, 4, 7))) {
            assertEquals(4, resized.size)
            assertTrue(resized.all { row -> row.size == 7 && row.all { Math.abs(it - 0.15f) < 1e-6f } })
        }
        // Rows of unequal length are refused with IllegalArgumentException.
        val ragged = arrayOf(arrayOf(1f, 2f), arrayOf(3f))
        assertThrows(IllegalArgumentException::class.java) { MathHelper.resizeArrayLinear(ragged, 2, 2) }
        assertThrows(IllegalArgumentException::class.java) { MathHelper.resizeArrayBilinear(ragged, 2, 2) }
    }

    @Test
    fun upscalingKeepsTheEdgeValues() {
        // The edges keep their values and the inner cells are interpolated: 10 × 0.25 = 2.5 and 10
        // × 0.75 = 7.5. For the byte image, 255 × 0.75 = 191.25 and 255 × 0.25 = 63.75 come out as
        // 191 and 63, the same in every output row.
        assertEquals(listOf(0f, 2.5f, 7.5f, 10f), MathHelper.resizeArrayInterArea(arrayOf(arrayOf(0f, 10f)), 4, 1)[0].toList())
        val image = arrayOf(arrayOf(255.toUByte(), 0.toUByte()))
        assertEquals(listOf(255, 191, 63, 0), MathHelper.resizeArrayLinear(image, 4, 2).map { row -> row.map { it.toInt() } }.distinct().single())
    }

    @Test
    fun expandDimsPlacesTheNewAxis() {
        // Each cell holds 100i + 10j + k, so 123 from [1][2][3] must reappear at [1][0][2][3] once
        // a size-1 axis is inserted at position 1.
        val matrix = Array(2) { i -> grid(3, 4) { j, k -> (100 * i + 10 * j + k).toFloat() } }
        val expanded = MathHelper.expandDims(matrix, 1)
        assertEquals(listOf(2, 1, 3, 4), listOf(expanded.size, expanded[0].size, expanded[0][0].size, expanded[0][0][0].size))
        assertEquals(123f, expanded[1][0][2][3], 0f)
        assertThrows(IllegalArgumentException::class.java) { MathHelper.expandDims(matrix, 4) }
    }

    @Test
    fun concatenate3DMatricesJoinsAlongAnAxis() {
        // a and b are 1×1×1×2; joining them on axis 1 gives 1×2×1×2, and joining on axis 3 gives
        // one row of four.
        val a = arrayOf(arrayOf(grid(1, 2) { _, k -> k.toFloat() }))
        val b = arrayOf(arrayOf(grid(1, 2) { _, k -> 10f + k }))
        val alongAxis1 = MathHelper.concatenate3DMatrices(1, a, b)
        assertEquals(listOf(0f, 1f), alongAxis1[0][0][0].toList())
        assertEquals(listOf(10f, 11f), alongAxis1[0][1][0].toList())
        assertEquals(listOf(0f, 1f, 10f, 11f), MathHelper.concatenate3DMatrices(3, a, b)[0][0][0].toList())

        // Passing no matrices, or a shape mismatch off the joined axis (1 row against 2), is
        // refused.
        assertThrows(IllegalArgumentException::class.java) { MathHelper.concatenate3DMatrices(0) }
        val bigger = arrayOf(arrayOf(grid(2, 2) { _, _ -> 0f }))
        assertThrows(IllegalArgumentException::class.java) { MathHelper.concatenate3DMatrices(0, a, bigger) }
    }

    @Test
    fun mainPrintsTheResizersComparison() {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out))
        try {
            MathHelper.main(emptyArray())
        } finally {
            System.setOut(console)
        }
        // Only the first word of each line is compared; the final empty string is what follows
        // main's last newline. System.out is restored in finally even if main throws.
        val lines = out.toString().lines().map { it.substringBefore(' ') }
        assertEquals(listOf("Linear", "Bilinear", "InterArea", "Dif", "Dif", ""), lines)
    }
}
