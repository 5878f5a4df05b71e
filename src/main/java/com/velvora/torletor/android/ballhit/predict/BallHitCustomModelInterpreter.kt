/*
 * Maps a TensorFlow Lite model from app assets into memory and runs binary inference with it. The
 * constructor maps the asset and builds the interpreter. runInference flattens a four-level float
 * array into a direct native-order buffer, runs the model and reads one output byte as the answer.
 * clear closes the interpreter and ends its use.
 */
package com.velvora.torletor.android.ballhit.predict

import android.content.res.Resources
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import org.tensorflow.lite.InterpreterApi

class BallHitCustomModelInterpreter(resources: Resources, modelAssetName: String){
    private val tfliteInterpreter: InterpreterApi = InterpreterApi.create(loadModelFile(resources, modelAssetName), InterpreterApi.Options())

    fun runInference(inputData: Array<Array<Array<Array<Float>>>>): Boolean {
        // The size is the product of the lengths of the first element at each level, times 4 bytes
        // per float. For example, 1x3x513x15 gives 92340 bytes. It needs a non-empty array whose
        // inner arrays all share the first ones' lengths.
        val byteBuffer = ByteBuffer
            .allocateDirect(
                inputData.size * inputData[0].size * inputData[0][0].size * inputData[0][0][0].size * 4
            )
            .order(ByteOrder.nativeOrder())
        // Writes in row-major order, with the last index varying fastest.
        inputData.forEach { x ->
            x.forEach { y ->
                y.forEach { z ->
                    z.forEach { w ->
                        byteBuffer.putFloat(w)
                    }
                }
            }
        }
        // The puts leave the position at the end, so rewinding lets the interpreter read from the
        // start.
        byteBuffer.rewind();
        // Buffer for results? - there is only 1 result
        val resultBuffer = ByteBuffer.allocateDirect(1);

        // Launch inference
        tfliteInterpreter.run(byteBuffer, resultBuffer)
        // Any nonzero first output byte counts as a hit.
        return resultBuffer[0].toInt() != 0
    }

    /** Load TF Lite model.  */
    private fun loadModelFile(assets: Resources, modelFilename: String): ByteBuffer {
        // openFd works only for assets stored uncompressed; startOffset and declaredLength locate
        // the model inside that file.
        val fileDescriptor = assets.assets.openFd(modelFilename)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        // The read-only mapping is handed to the interpreter without being copied into a heap
        // array; it stays valid after the stream and descriptor are closed.
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
            .also { inputStream.close(); fileDescriptor.close() }
    }

    fun clear() {
        tfliteInterpreter.close()
    }
}
