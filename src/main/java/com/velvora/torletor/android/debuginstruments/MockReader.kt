/*
 * Parses the text form of a four-level nested float array from an asset, such as "[[[[1.5, 2]]]]".
 * It reads the asset line by line, rejoins the lines and hands the text to a character scanner.
 * The scanner tracks bracket depth and builds the nested arrays bottom-up as brackets close.
 *
 * The top-level functions after it are debug helpers that read comparison data from assets and
 * measure how far two float arrays differ.
 */
package com.velvora.torletor.android.debuginstruments

import android.content.Context
import android.content.res.Resources
import android.util.Log
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.math.abs

object MockReader {
    fun read4darray(resources: Resources, assetName: String): Array<Array<Array<Array<Float>>>> {
        val assetManager = resources.assets
        val inputStream = assetManager.open(assetName)
        val reader = BufferedReader(InputStreamReader(inputStream))

        val lines = mutableListOf<String>()

        var line: String?
        while (reader.readLine().let { line = it; it != null }) {
            lines.add(line!!)
        }
        reader.close()

        val fileContent = lines.joinToString("\n")

        return readFloatArrayFromFile(fileContent)
    }

    fun readFloatArrayFromFile(fileContent: String): Array<Array<Array<Array<Float>>>> {
        // Keeps only the text from the first '[' to the last ']', so any leading or trailing text
        // is dropped. The input must contain both brackets.
        val endIndex = fileContent.lastIndexOf("]")
        val startIndex = fileContent.indexOf("[")
        val clearContent = fileContent.substring(startIndex, endIndex + 1)

        // Разделение строки на отдельные строки
        val lines = clearContent
            .trim()
            .lines()
        val resultArray: MutableList<Array<Array<Array<Float>>>> = mutableListOf()
        var dim1: MutableList<Array<Array<Float>>> = mutableListOf()
        var dim2: MutableList<Array<Float>> = mutableListOf()
        var dim3: MutableList<Float> = mutableListOf()
        var stringBuilder = ""
        // Starts at -1 so the outermost '[' gives depth 0. Depths 1–3 are the nested levels, and
        // numbers are only read at depth 3.
        var openBracketCounter = -1

        for (line in lines) {
            for (char in line) {
                when (char) {
                    '[' -> {
                        openBracketCounter++
                        when (openBracketCounter) {
                            1 -> dim1 = mutableListOf()
                            2 -> dim2 = mutableListOf()
                            3 -> dim3 = mutableListOf()
                            else -> {}
                        }
                    }

                    ']' -> {
                        // The last number in a row has no comma after it, so it is flushed here.
                        // The emptiness check prevents an empty row "[]" from parsing "" as a
                        // float.
                        if (openBracketCounter == 3 && stringBuilder != "") {
                            dim3.add(stringBuilder.trim().toFloat())
                            stringBuilder = ""
                        }
                        // Closing a level attaches the finished list to its parent. For "[[[[1.5,
                        // 2]]]]", the closes attach dim3=[1.5,2] to dim2, then dim2 to dim1, then
                        // dim1 to the result. The final close goes to -1 and does nothing. This
                        // gives a shape of 1×1×1×2.
                        openBracketCounter--
                        when (openBracketCounter) {
                            0 -> resultArray.add(dim1.toTypedArray())
                            1 -> dim1.add(dim2.toTypedArray())
                            2 -> dim2.add(dim3.toTypedArray())
                            else -> {}
                        }
                    }

                    ',' -> {
                        if (openBracketCounter == 3) {
                            dim3.add(stringBuilder.trim().toFloat())
                            stringBuilder = ""
                        }
                    }

                    in '0'..'9', '.', '-', '+', 'e', 'E' -> {
                        // Only digits, '.', signs and exponent marks are collected, and every
                        // other character, including spaces, is skipped.
                        if (openBracketCounter == 3) {
                            stringBuilder += char
                        }
                    }

                    else -> continue
                }
            }
        }

        return resultArray.toTypedArray()
    }
}

fun read1dArrayFromFile(context: Context, assetName: String): FloatArray? {
    var reader: BufferedReader? = null
    try {
        val assetManager = context.resources.assets
        val inputStream: InputStream = assetManager.open(assetName)
        reader = BufferedReader(InputStreamReader(inputStream))
    } catch (e: FileNotFoundException) {
        Log.e("READ", "NF ${e.message?.take(50)}")
        // Only a missing asset produces null here. Other read errors from the loop below are not
        // caught.
        return null
    }

    reader?.use {
        val lines = mutableListOf<String>()
        var line: String?

        while (it.readLine().also { line = it } != null) {
            lines.add(line!!)
        }

        // joinToString uses ", " by default, which matches the split below. For example, "[1.0,
        // 2.5]" becomes [1.0, 2.5].
        val result = lines.joinToString()
            .trim('[', ']')
            .split(", ")
            .map { it.toFloat() }
            .toFloatArray()

        return result
    }
    return null
}

fun readPredCsvFromFile(context: Context, assetName: String): Map<String, Float> {
    val assetManager = context.resources.assets
    val inputStream: InputStream = assetManager.open(assetName)
    val reader = BufferedReader(InputStreamReader(inputStream))

    val lines = mutableListOf<String>()
    var line: String?

    while (reader.readLine().also { line = it } != null) {
        lines.add(line!!)
    }
    reader.close()
    // Drops the CSV header row.
    lines.removeFirst()

    return lines.map { line ->
        val pair = line.split(",")
        // The first column, with a fixed prefix removed, becomes the key, and the second column
        // becomes the value. With duplicate keys, toMap keeps the last one.
        pair[0].removePrefix("fivesecondmax_audio_trimmed\\") to pair[1].toFloat()
    }.toMap()
}

fun compareDelta(array1: FloatArray, array2: FloatArray): Float {
    var arr1 = array1
    var arr2 = array2

    // Extra trailing elements of the longer array are ignored, so only the common prefix is
    // compared.
    if (arr1.size > arr2.size) {
        arr1 = arr1.slice(arr2.indices).toFloatArray()
        Log.e("QWERTYUIOP", "arr1>arr2!")
    } else if (arr1.size < arr2.size) {
        arr2 = arr2.slice(arr1.indices).toFloatArray()
        Log.e("QWERTYUIOP", "arr2>arr1!")
    }

    // max minus min of the absolute values equals ||a|-|b||. For -0.5 and 0.2 this gives 0.5 - 0.2
    // = 0.3. Sign differences therefore do not count.
    return arr1.mapIndexed { index, it ->
        Math.max(abs(it), abs(arr2[index])) - Math.min(
            abs(it),
            abs(arr2[index])
        )
    }.sum()
}

fun compareAudioData(readFileData: FloatArray, mockData: FloatArray): Float {
    // The argument order does not change the result, because the per-element difference is
    // symmetric.
    val result = compareDelta(mockData, readFileData)

    Log.d("AUBIO_NDK", "***** Compare Result = $result *****")

    return result
}
