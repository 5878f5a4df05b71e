/*
 * File-private settings for the hit detector: the TensorFlow Lite model file name, a log tag, a
 * transfer buffer size, and mono 16-bit PCM capture.
 */
package com.example.flutterapp

import android.media.AudioFormat

private const val BALLHIT_MODEL_NAME =
    "mobilenet_v3_stft_segments_sigmoid_alpha10_th08_3ch_roll_adj_back_ls_air_single_segment.tflite"
private const val TAG = "MlHitDetector"
private const val TRANSFER_BUFFER_SIZE = 10240
/**
 * Each sample is a signed 16-bit value, so two bytes per sample.
 */
private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
