/*
 * Decodes WAV audio into float arrays by passing the raw file bytes to a native routine from the
 * loaded "readaudioapp" library, taking input from app assets, an InputStream or a byte array.
 * Every entry point collects bytes first and then calls loadWavAssetNative, so the native decoder
 * only ever sees a complete in-memory file. Read failures are logged and an empty FloatArray is
 * returned instead of throwing. loadWavFromAssets scans one asset directory and decodes every
 * ".wav" entry into a map.
 */
package com.velvora.torletor.android.ballhit.read

import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.util.Log
import java.io.InputStream

class WavFormatAudioReader() {
    companion object {
        private const val TAG: String = "AudioReader"

        /**
         * Runs once, when the companion is first initialised, so the native library is present
         * before any external call.
         */
        init {
            System.loadLibrary("readaudioapp")
        }
    }

    /**
     * Keys are the names returned by AssetManager.list, and each value is decoded with
     * readWavAsset from basePath/name. A file that fails to decode maps to an empty array rather
     * than being left out.
     * The mutable map is copied with toMap, so callers receive a separate map.
     */
    fun loadWavFromAssets(assetMgr: AssetManager, basePath: String = ""): Map<String, FloatArray> {
        val mapOfWavAudioData = mutableMapOf<String, FloatArray>()
        val filesPaths = getAssetFilesPaths(assetMgr, basePath)
        for (filePath in filesPaths) {
            mapOfWavAudioData[filePath] = readWavAsset(assetMgr, if (basePath.isEmpty()) filePath else "$basePath/$filePath")
        }
        return mapOfWavAudioData.toMap()
    }

    fun readWavFromAsset(assetMgr: AssetManager, assetName: String): FloatArray {
        return readWavAsset(assetMgr, assetName)
    }

    /**
     * Reads the whole stream into memory before decoding. The finally block closes the stream
     * whether decoding succeeded or not, so the caller must not reuse it afterwards.
     */
    fun loadWavFromStream(stream: InputStream): FloatArray {
        var result = FloatArray(0)
        try {
            val streamData = stream.readBytes()
            result = loadWavAssetNative(streamData)
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        } finally {
            try {
                stream.close()
            } catch (e: java.io.IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    fun loadWavFromBytes(bytes: ByteArray): FloatArray {
        var result = FloatArray(0)
        try {
            result = loadWavAssetNative(bytes)
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        }
        return result
    }

    private fun getAssetFilesPaths(assetMgr: AssetManager, basePath: String = ""): List<String> {
        val output = mutableListOf<String>()
        // A null listing, such as for a path that cannot be listed, yields an empty list. The
        // ".wav" check ignores case, so "A.WAV" is kept.
        assetMgr.list(basePath)?.forEach {
            if (it.endsWith(".wav", ignoreCase = true)) {
                output.add(it)
            }
        }
        return output
    }

    private external fun loadWavAssetNative(wavBytes: ByteArray): FloatArray

    fun readWavAsset(assetMgr: AssetManager, assetName: String): FloatArray {
        var result = FloatArray(0)
        var afd: AssetFileDescriptor? = null

        try {
            // openFd only works for assets stored uncompressed. For a compressed asset it throws
            // an IOException, which is caught below, so the result stays empty.
            afd = assetMgr.openFd(assetName)
            val sd = afd.createInputStream()
            // The buffer is sized from the descriptor length, converted to Int, and filled from
            // the descriptor's stream.
            val wavBytes = ByteArray(afd.length.toInt())
            sd.read(wavBytes, 0, wavBytes.size)
            result = loadWavAssetNative(wavBytes)
        } catch (e: java.io.IOException) {
            Log.e(TAG, e.message ?: e.localizedMessage)
        } finally {
            if (afd != null) {
                try {
                    afd.close()
                } catch (e: java.io.IOException) {
                    e.printStackTrace()
                }
            }
        }
        return result
    }
}
