/*
 * Logs the innermost float row at index [0][0][0] of a four-level nested array for debugging.
 */
package com.velvora.torletor.android.debuginstruments

import android.util.Log

fun print4DArray(array: Array<Array<Array<Array<Float>>>>) {
    Log.e("123", "${array[0][0][0].toList()}\n")
}
