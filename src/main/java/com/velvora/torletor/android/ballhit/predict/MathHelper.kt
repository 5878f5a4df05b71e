/*
 * Stateless array helpers for nested Float and UByte arrays: magnitude-to-decibel conversion,
 * three kinds of 2D resampling, element-wise mapping, axis insertion and 4D concatenation.
 * powerToDb is the one pipeline here: it takes absolute values, clamps with maximumMatrix,
 * converts through matrixToDb (built on mapMatrix), then clamps again using findMax. Every
 * function reads its sizes from element [0], so inputs must be non-empty and rectangular; the
 * resize functions check this with require. No state is kept between calls, so the functions can
 * be called in any order, and main only prints a comparison of the resizers.
 */
package com.velvora.torletor.android.ballhit.predict

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

object MathHelper {
    /**
     * Turns an M×N array into N×M by swapping indices. matrix[0] gives the column count, so the
     * input must be non-empty and rectangular.
     */
    fun transposeMatrix(matrix: Array<Array<Float>>) : Array<Array<Float>> {
        val M: Int = matrix.size
        val N: Int = matrix[0].size
        val transposMatrix = Array(N) { Array(M) { 0F } }
        for (i in 0 until M) {
            for (j in 0 until N) {
                transposMatrix[j][i] = matrix[i][j]
            }
        }
        return transposMatrix
    }
    fun powerToDb(
        signedMatrix: Array<Array<Float>>,
        minDb: Float,
        maxDb: Float
    ) : Array<Array<Float>> {
        // Converts magnitudes to decibels relative to the peak, clipped to maxDb below the peak
        val matrix = signedMatrix.map { innerArray -> innerArray.map { abs(it) }.toTypedArray() }.toTypedArray()
        // Smax is never negative. If the real peak is below 1e-8, findMax reports it as 0, and
        // max(Smax, minDb) then makes minDb the reference.
        val Smax = findMax(matrix)
        // minDb is used here as a floor on raw magnitudes before the logarithm, not as a decibel
        // level. Clamping first keeps log10 away from 0, which would give -infinity. Example: with
        // minDb 1e-10, a zero cell becomes 1e-10.
        val logtenPowerMatrix = matrixToDb(maximumMatrix(matrix, minDb), max(Smax, minDb))

        // When the peak is at least 1e-8, every dB value is at most 0 and the peak cell is exactly
        // 0. findMax then returns 0 and the floor is -maxDb. Example: with maxDb 80, a -95 dB cell
        // becomes -80.
        return maximumMatrix(logtenPowerMatrix, findMax(logtenPowerMatrix) - maxDb)
    }
    fun findMax(matrix: Array<Array<Float>>) : Float {
        // Float.MIN_VALUE is the smallest positive float, not the most negative one. The result is
        // therefore never negative: an all-negative or empty matrix yields 0 after the snap below.
        var maxElement = Float.MIN_VALUE
        for (i in matrix) {
            for (j in i) {
                if (j > maxElement)
                    maxElement = j
            }
        }
        if ( maxElement < 1e-8 )
            maxElement = 0F
        return maxElement
    }
    fun findMin(matrix: Array<Array<Float>>) : Float {
        // An empty matrix returns Float.MAX_VALUE. Unlike findMax, tiny values are not snapped to
        // 0.
        var minElement = Float.MAX_VALUE
        for (i in matrix) {
            for (j in i) {
                if (j < minElement)
                    minElement = j
            }
        }
        return minElement
    }
    private fun matrixToDb(
        matrix: Array<Array<Float>>,
        refValue: Float
    ) : Array<Array<Float>> {
        // Computes 10·log10(x/ref) as the difference of two logarithms. Example: x = 0.01 and ref
        // = 1 give -20. Callers must keep x and ref positive.
        return mapMatrix(matrix, fun(x: Float): Float {
            return 10*log10(x) - 10* log10(refValue)
        })
    }
    // Clamps every element to at least refValue
    fun maximumMatrix(
        matrix: Array<Array<Float>>,
        refValue: Float
    ) : Array<Array<Float>> {
        return mapMatrix(matrix, fun(x: Float): Float {
            return if (x > refValue) x else refValue
        })
    }

    fun resizeArrayLinear(data: Array<Array<Float>>, newSizeH: Int, newSizeW: Int): Array<Array<Float>> {
        // The rows must all have the same length, because W is taken from row 0 and used for every
        // row.
        require(data.all { it.size == data[0].size }) { "Size of input array's cols should be equal to each other" }
        val H = data.size
        val W = data[0].size
        val result = Array(newSizeH) { Array( newSizeW ){0f} }

        // There is no half-pixel offset: output x maps to source x·W/newSizeW. Downscaling 4→2
        // gives scale 2, so output 1 reads source 2 with wx 0.
        val scaleX = W.toFloat() / newSizeW
        val scaleY = H.toFloat() / newSizeH

        for (y in 0 until newSizeH) {
            for (x in 0 until newSizeW) {
                val srcX = x * scaleX
                val srcY = y * scaleY

                val x0 = srcX.toInt()
                val y0 = srcY.toInt()
                // The neighbour index is clamped to the last row or column. Upscaling 2→4 gives
                // scale 0.5, so output 3 maps to 1.5 with x0 = x1 = 1. Both weights then fall on
                // the same cell, and the result equals data[..][1].
                val x1 = (x0 + 1).coerceAtMost(W - 1)
                val y1 = (y0 + 1).coerceAtMost(H - 1)

                val wx = srcX - x0
                val wy = srcY - y0

                // The four weights are products of (1-wx or wx) and (1-wy or wy), so they always
                // sum to 1. A constant input therefore stays constant.
                result[y][x] = (1 - wx) * (1 - wy) * data[y0][x0] +
                        wx * (1 - wy) * data[y0][x1] +
                        (1 - wx) * wy * data[y1][x0] +
                        wx * wy * data[y1][x1]
            }
        }
        return result
    }
    fun resizeArrayLinear(image: Array<Array<UByte>>, newWidth: Int, newHeight: Int): Array<Array<UByte>> {
        require(image.all { it.size == image[0].size }) { "Size of input array's cols should be equal to each other" }
        val originalHeight = image.size
        val originalWidth = image[0].size

        val result = Array(newHeight) { Array(newWidth){0.toUByte()} }

        val xRatio = originalWidth.toFloat() / newWidth
        val yRatio = originalHeight.toFloat() / newHeight

        for (y in 0 until newHeight) {
            for (x in 0 until newWidth) {
                // Identify surrounding points in the original image
                // A coordinate before the first cell is clamped to it, so an edge pixel is copied
                // and not extrapolated past 0..255.
                val x1 = ((x + 0.5) * xRatio - 0.5).coerceAtLeast(0.0)
                val y1 = ((y + 0.5) * yRatio - 0.5).coerceAtLeast(0.0)
                val x2Floor = x1.toInt()
                val y2Floor = y1.toInt()
                val x2Ceil = (x2Floor + 1).coerceAtMost(originalWidth - 1)
                val y2Ceil = (y2Floor + 1).coerceAtMost(originalHeight - 1)
                // The weights come from the unclamped neighbour, so they sum to 1 at the last
                // edge too, where both indices fall on the last cell.
                val w11 = (x2Floor + 1 - x1) * (y2Floor + 1 - y1)
                val w12 = (x2Floor + 1 - x1) * (y1 - y2Floor)
                val w21 = (x1 - x2Floor) * (y2Floor + 1 - y1)
                val w22 = (x1 - x2Floor) * (y1 - y2Floor)
                // The weighted sum is floored and then narrowed through UInt to UByte. A
                // fractional result such as 127.9 is stored as 127.
                result[y][x] = floor(
                    w11 * image[y2Floor][x2Floor].toDouble() + w21 * image[y2Floor][x2Ceil].toDouble() +
                            w12 * image[y2Ceil][x2Floor].toDouble() + w22 * image[y2Ceil][x2Ceil].toDouble()
                ).toUInt().toUByte()
            }
        }
        return result
    }
    fun resizeArrayInterArea(data: Array<Array<Float>>, newWidth: Int, newHeight: Int): Array<Array<Float>> {
        // There is no require check here, so unlike the other resizers, ragged rows are not
        // rejected up front.
        val originalHeight = data.size
        val originalWidth = data[0].size

        val result = Array(newHeight){ Array( newWidth ){0f} }

        val xRatio = originalWidth.toFloat() / newWidth
        val yRatio = originalHeight.toFloat() / newHeight

        for (y in 0 until newHeight) {
            for (x in 0 until newWidth) {
                // Identify surrounding points in the original image
                val x1 = ((x + 0.5) * xRatio - 0.5).toFloat().coerceAtLeast(0f)
                val y1 = ((y + 0.5) * yRatio - 0.5).toFloat().coerceAtLeast(0f)
                val x2Floor = x1.toInt()
                val y2Floor = y1.toInt()
                val x2Ceil = (x2Floor + 1).coerceAtMost(originalWidth - 1)
                val y2Ceil = (y2Floor + 1).coerceAtMost(originalHeight - 1)
                // The weights come from the unclamped neighbour, so they sum to 1 at the last
                // edge too, where both indices fall on the last cell.
                val w11 = (x2Floor + 1 - x1) * (y2Floor + 1 - y1)
                val w12 = (x2Floor + 1 - x1) * (y1 - y2Floor)
                val w21 = (x1 - x2Floor) * (y2Floor + 1 - y1)
                val w22 = (x1 - x2Floor) * (y1 - y2Floor)
                val newValue = w11 * data[y2Floor][x2Floor] + w21 * data[y2Floor][x2Ceil] +
                        w12 * data[y2Ceil][x2Floor] + w22 * data[y2Ceil][x2Ceil]
                result[y][x] = newValue
            }
        }
        return result
    }
    fun resizeArrayBilinear(inputArray: Array<Array<Float>>, newSizeH: Int, newSizeW: Int): Array<Array<Float>> {
        require(inputArray.all { it.size == inputArray[0].size }) { "Size of input array's cols should be equal to each other" }
        val originalHeight = inputArray.size
        val originalWidth = inputArray[0].size

        // scaleY is the column ratio and scaleX the row ratio: i walks rows and j walks columns,
        // and each is scaled into source coordinates. The != 0 guards avoid a 0/0 when a target
        // dimension is zero; with a zero dimension the loops do not run anyway.
        val scaleY = if (newSizeH != 0) originalWidth.toFloat() / newSizeW else 0F
        val scaleX = if (newSizeW != 0) originalHeight.toFloat() / newSizeH else 0F

        val resizedArray = Array(newSizeH){ Array( newSizeW ){0f} }

        for (i in 0 until newSizeH) {
            for (j in 0 until newSizeW) {
                val x = i * scaleX
                val y = j * scaleY
                val x1 = floor(x).toInt()
                // The ceiling is clamped to the last row. Upscaling 2→4 gives x = 1.5 at i = 3, x1
                // = 1, and ceil 2 clamped to 1. The x2 == x1 branch then reads row 1 directly.
                val x2 = min(originalHeight - 1, ceil(x).toInt())
                val y1 = floor(y).toInt()
                val y2 = min(originalWidth - 1, ceil(y).toInt())
                // The branches exist because, when a coordinate is a whole number, floor equals
                // ceil and both weights (x2-x) and (x-x1) are 0. The general formula would then
                // return 0. Each branch drops the axis that has no fractional part.
                val value =
                    if ((x2 == x1) && (y2 == y1))
                        inputArray[x.toInt()][y.toInt()]
                    else if (x2 == x1)
                        inputArray[x.toInt()][y1] * (y2 - y) + inputArray[x.toInt()][y2] * (y - y1)
                    else if (y2 == y1)
                        inputArray[x1][y.toInt()] * (x2 - x) + inputArray[x2][y.toInt()] * (x - x1)
                    else // x1 < x < x2, y1 < y < y2
                        (inputArray[x1][y1]*(x2-x) + inputArray[x2][y1]*(x-x1)) * (y2-y) +
                                (inputArray[x1][y2] * (x2-x) + inputArray[x2][y2] * (x-x1)) * (y-y1)
                resizedArray[i][j] = value
            }
        }
        return resizedArray
    }
    fun resizeArrayBilinear(inputArray: Array<Array<UByte>>, newSizeH: Int, newSizeW: Int): Array<Array<UByte>> {
        require(inputArray.all { it.size == inputArray[0].size }) { "Size of input array's cols should be equal to each other" }
        val originalHeight = inputArray.size
        val originalWidth = inputArray[0].size

        val scaleY = if (newSizeH != 0) originalWidth.toFloat() / newSizeW else 0F
        val scaleX = if (newSizeW != 0) originalHeight.toFloat() / newSizeH else 0F

        val resizedArray = Array(newSizeH){ Array( newSizeW ){ 0.toUByte()} }

        for (i in 0 until newSizeH) {
            for (j in 0 until newSizeW) {
                val x = i * scaleX
                val y = j * scaleY
                val x1 = floor(x).toInt()
                // Same index and branch logic as the Float overload above, with each neighbour
                // widened to Float before weighting.
                val x2 = min(originalHeight - 1, ceil(x).toInt())
                val y1 = floor(y).toInt()
                val y2 = min(originalWidth - 1, ceil(y).toInt())
                val value =
                    if ((x2 == x1) && (y2 == y1))
                        inputArray[x.toInt()][y.toInt()].toFloat()
                    else if (x2 == x1)
                        inputArray[x.toInt()][y1].toFloat() * (y2 - y) + inputArray[x.toInt()][y2].toFloat() * (y - y1)
                    else if (y2 == y1)
                        inputArray[x1][y.toInt()].toFloat() * (x2 - x) + inputArray[x2][y.toInt()].toFloat() * (x - x1)
                    else // x1 < x < x2, y1 < y < y2
                        (inputArray[x1][y1].toFloat()*(x2-x) + inputArray[x2][y1].toFloat()*(x-x1)) * (y2-y) +
                                (inputArray[x1][y2].toFloat() * (x2-x) + inputArray[x2][y2].toFloat() * (x-x1)) * (y-y1)
                // In the two-neighbour and four-neighbour cases the weights sum to 1, so the value
                // stays within the byte range before it is floored and narrowed.
                resizedArray[i][j] = floor(value).toUInt().toUByte()
            }
        }
        return resizedArray
    }
    inline fun <In, reified Out> mapMatrixTyped(matrix: Array<Array<In>>, op: (In)->Out): Array<Array<Out>> {
            // Out must be reified so that Array<Out?> can be created. The cells start as null and
            // are all overwritten before the unchecked cast. Row length comes from matrix[0], so
            // longer rows would overrun.
            val transformedMatrix = Array(matrix.size) { Array<Out?>(matrix[0].size) { null } }
            for (i in matrix.indices) {
                for (j in matrix[i].indices) {
                    transformedMatrix[i][j] = op(matrix[i][j])
                }
            }
            return transformedMatrix as Array<Array<Out>>
    }
    inline fun <In, reified Out> mapMatrixTyped(matrix: Array<Array<Array<In>>>, op: (In)->Out): Array<Array<Out>> {
        // The result keeps only the first two dimensions. For each (i, j), every k writes to the
        // same cell, so the value stored comes from the last k.
        val transformedMatrix = Array(matrix.size) { Array<Out?>(matrix[0].size) { null } }
        for (i in matrix.indices) {
            for (j in matrix[i].indices) {
                for (k in matrix[i][j].indices) {
                    transformedMatrix[i][j] = op(matrix[i][j][k])
                }
            }
        }
        return transformedMatrix as Array<Array<Out>>
    }

    fun mapMatrixIndexed(matrix: Array<Array<Float>>, op: (Float, Int, Int)->Float): Array<Array<Float>> {
        // op receives the value together with its row index i and column index j, so transforms
        // can depend on position.
        val transformedMatrix = Array(matrix.size) { Array( matrix[0].size ){0f} }
        for (i in matrix.indices) {
            for (j in matrix[i].indices) {
                transformedMatrix[i][j] = op(matrix[i][j], i, j)
            }
        }
        return transformedMatrix
    }
    fun mapMatrix(matrix: Array<Array<Float>>, op: (Float)->Float): Array<Array<Float>> {
        // Each cell starts as null and is filled in the loop, which makes the cast to non-null
        // Float valid for rectangular input. An empty outer array gives an empty result, because
        // the row lambda never runs.
        val transformedMatrix = Array(matrix.size) { arrayOfNulls<Float>(matrix[0].size) }
        for (i in matrix.indices) {
            for (j in matrix[i].indices) {
                transformedMatrix[i][j] = op(matrix[i][j])
            }
        }
        return transformedMatrix as Array<Array<Float>>
    }
    // Inserts a new axis of size 1 at position axis, like numpy's expand_dims.
    //axis must be smaller than dimension of the result expanded array
    fun expandDims(matrix: Array<Array<Array<Float>>>, axis: Int): Array<Array<Array<Array<Float>>>> {
        if (axis < 0 || axis >= 4) {
            throw IllegalArgumentException("Axis must be in range 0 to 3.")
        }

        val a = matrix.size
        val b = matrix[0].size
        val c = matrix[0][0].size

        // Inserting 1 at position axis in [a, b, c] gives the new shape. Example: shape (2,3,4)
        // with axis 1 becomes (2,1,3,4).
        val newShape = mutableListOf(a, b, c).apply { add(axis, 1) }

        val result = Array(newShape[0]) {
            Array(newShape[1]) {
                Array(newShape[2]) {
                    Array(newShape[3]) { 0f }
                }
            }
        }

        // Copy data from original matrix to the expanded matrix
        for (i in 0 until a) {
            for (j in 0 until b) {
                for (k in 0 until c) {
                    // The source index gets a 0 at the same position, so with axis 1, (i,j,k) is
                    // written to (i,0,j,k).
                    val indices = mutableListOf(i, j, k).apply { add(axis, 0) }
                    result[indices[0]][indices[1]][indices[2]][indices[3]] = matrix[i][j][k]
                }
            }
        }

        return result
    }
    inline fun <reified T> expandDims(matrix: Array<Array<T>>, axis: Int): Array<Array<Array<T>>> {
        val a = matrix.size
        val b = matrix[0].size

        // MutableList.add throws IndexOutOfBoundsException when axis is negative or greater than
        // 2, because the list has only two entries.
        val newShape = mutableListOf(a, b).apply { add(axis, 1) }

        // T has no default value, so every cell is pre-filled with matrix[0][0] and then
        // overwritten. T must be reified to build Array<T>.
        val result = Array(newShape[0]) { Array(newShape[1]) { Array(newShape[2]) { matrix[0][0] } } }

        for (i in 0 until a) {
            for (j in 0 until b) {
                // Copy original data to the new dimension
                when (axis) {
                    // When axis is 0, axis itself is the index 0 of the single new outer slot.
                    0 -> result[axis][i][j] = matrix[i][j]
                    1 -> result[i][0][j] = matrix[i][j]
                    2 -> result[i][j][0] = matrix[i][j]
                }
            }
        }
        return result
    }
    fun concatenate3DMatrices(axis: Int, vararg matrices: Array<Array<Array<Array<Float>>>>): Array<Array<Array<Array<Float>>>> {
        if (matrices.isEmpty()) {
            throw IllegalArgumentException("At least one matrix must be provided.")
        }
        if (axis < 0 || axis >= 4) {
            throw IllegalArgumentException("Axis must be in range 0 to 3.")
        }
        // Only the first three dimensions are compared across inputs; the fourth is not checked.
        val firstSize = Triple(matrices[0].size, matrices[0][0].size, matrices[0][0][0].size)

        if (!matrices.all { it.size == firstSize.first && it[0].size == firstSize.second && it[0][0].size == firstSize.third }) {
            throw IllegalArgumentException("All matrices must have equal sizes along all dimensions for concatenation.")
        }

        val concatenatedSize = Triple(
            firstSize.first * if (axis == 0) matrices.size else 1,
            firstSize.second * if (axis == 1) matrices.size else 1,
            firstSize.third * if (axis == 2) matrices.size else 1
        )

        return when (axis) {
            // Example: with two inputs of outer size 2, i = 3 maps to matrices[1][1]. The rows
            // placed in the result are the inputs' own sub-arrays, not copies.
            0 -> Array(concatenatedSize.first) { i -> matrices[i / firstSize.first][i % firstSize.first] }
            // Example: with inner size 3, j = 4 maps to matrices[1][i][1]. Row i of each input is
            // laid side by side.
            1 -> Array(concatenatedSize.first) { i -> Array(concatenatedSize.second) { j -> matrices[j / firstSize.second][i][j % firstSize.second] } }
            2 -> Array(concatenatedSize.first) { i -> Array(concatenatedSize.second) { j -> Array(concatenatedSize.third) { k -> matrices[k / firstSize.third][i][j][k % firstSize.third] } } }
            // Along axis 3 the innermost rows of the inputs are joined end to end.
            else -> Array(concatenatedSize.first) { i -> Array(concatenatedSize.second) { j -> Array(concatenatedSize.third) { k -> matrices.flatMap { it[i][j][k].asList() }.toTypedArray() } } }
        }
    }
    /**
     * Prints each row's sum, followed by the row's values.
     */
    private fun printOutArr(m: Array<Array<Float>>){
        m.forEach {
            val x = it.sum()
            val s =  "$x|\t${it.toList()}"
            println(s)
        }
    }
    private fun elementWiseCompared(
        m1: Array<Array<Float>>,
        m2: Array<Array<Float>>,
        n: Int
    ) : List<Array<Float>>{
        // The rows of m1 are copied first so that m1 is not changed. m2 must be at least n×n.
        val m = m1.map { it.copyOf() }
        for (i in 0 until n) {
            for (j in 0 until n) {
                val x = abs(m[i][j])
                val y = abs(m2[i][j])
                val max = max(x, y)
                val min = min(x, y)
                // max minus min of the two absolute values is |abs(m1) − abs(m2)|, so the result
                // is never negative.
                m[i][j] = max - min
            }
        }
        return m
    }
    @JvmStatic
    fun main(args: Array<String>) {
        // Every cell is 0.15, so a resizer whose weights sum to 1 yields exactly 0.15 everywhere.
        // Any difference in the printed sums shows where a method's weights differ from 1.
        val m3: Array<Array<Float>> = Array(1025) { Array(225) { 0.15F } }
        val size = PreprocessingConfiguration.DEFAULT.spatialSize
        val m3Inter = resizeArrayBilinear(m3, size, size)
        val m3Lin = resizeArrayLinear(m3, size, size)
        val m3Area = resizeArrayInterArea(m3, size, size)
        println("Linear ${m3Lin.sumOf { it.sum().toDouble() }}")
        println("Bilinear ${m3Inter.sumOf { it.sum().toDouble() }}")
        println("InterArea ${m3Area.sumOf { it.sum().toDouble() }}")
        // Compares only the top-left size×size block, which here is the whole resized output.
        val listDiff = elementWiseCompared(m3Lin, m3Inter, size)
        val listDiff2 = elementWiseCompared(m3Lin, m3Area, size)
        println("Dif lin-bilin element-wise = ${listDiff.sumOf { it.sum().toDouble() }}")
        println("Dif lin-inter element-wise = ${listDiff2.sumOf { it.sum().toDouble() }}")
    }
}
