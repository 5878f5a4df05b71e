/*
 * Debug helpers that read comparison data from assets and measure how far two float arrays differ.
 */
@file:JvmName("MockReaderKt")

package com.velvora.torletor.android.debuginstruments

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.math.abs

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
