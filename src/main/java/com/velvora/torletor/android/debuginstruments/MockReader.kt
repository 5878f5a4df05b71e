/*
 * Parses the text form of a four-level nested float array from an asset, such as "[[[[1.5, 2]]]]".
 * It reads the asset line by line, rejoins the lines and hands the text to a character scanner.
 * The scanner tracks bracket depth and builds the nested arrays bottom-up as brackets close.
 */
package com.velvora.torletor.android.debuginstruments

import android.content.res.Resources
import java.io.BufferedReader
import java.io.InputStreamReader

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
