/*
 * Stand-in for TarsosDSP's Android I/O, which the served TarsosDSP jar lacks: an AudioDispatcher
 * over 16-bit mono PCM read from an android.media.AudioRecord on the microphone. Stopping the
 * dispatcher closes the stream, which stops and releases the recorder.
 */
package be.tarsos.dsp.io.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.UniversalAudioInputStream;
import java.io.InputStream;

public final class AudioDispatcherFactory {
    private AudioDispatcherFactory() {
    }

    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int bufferSize, int overlap) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 2 * bufferSize));
        InputStream microphone = new InputStream() {
            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                int read = audioRecord.read(buffer, offset, length);
                return read < 0 ? -1 : read;
            }

            @Override
            public void close() {
                // The dispatcher closes its stream at every stop(); the recorder is released once.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
        };
        audioRecord.startRecording();
        TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);
        return new AudioDispatcher(new UniversalAudioInputStream(microphone, format), bufferSize, overlap);
    }
}
