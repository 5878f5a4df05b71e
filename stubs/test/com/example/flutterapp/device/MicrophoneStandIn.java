/*
 * Stand-in for the device's microphone under Robolectric (tests and the start only). Once play is
 * called, every AudioRecord gets its own source that plays the given file from its start and then
 * silence: a 16-bit mono WAV file, at the recorder's rate by taking the nearest sample, or raw
 * 16-bit mono PCM taken to be at the recorder's rate. Reads are paced to real time, as a real
 * microphone delivers them.
 */
package com.example.flutterapp.device;

import android.media.AudioRecord;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.shadows.ShadowAudioRecord;

public final class MicrophoneStandIn implements ShadowAudioRecord.AudioRecordSource {
    private final ByteBuffer samples;
    private final int fileRate;
    private final int recordRate;
    private long delivered;
    private long startNanos;

    private MicrophoneStandIn(ByteBuffer samples, int fileRate, int recordRate) {
        this.samples = samples;
        this.fileRate = fileRate;
        this.recordRate = recordRate;
    }

    /**
     * Plays the file into every recorder built from now on; answers its length in seconds (raw PCM
     * counted at 22050 Hz).
     */
    public static double play(File file) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer data = bytes;
        int rate = 0;
        if (bytes.limit() >= 12 && bytes.getInt(0) == 0x46464952 && bytes.getInt(8) == 0x45564157) {
            // RIFF/WAVE: the rate from the "fmt " chunk, the samples from the "data" chunk.
            for (int pos = 12; pos + 8 <= bytes.limit(); pos += 8 + bytes.getInt(pos + 4)) {
                if (bytes.getInt(pos) == 0x20746d66) {
                    rate = bytes.getInt(pos + 12);
                } else if (bytes.getInt(pos) == 0x61746164) {
                    int end = (int) Math.min(bytes.limit(), pos + 8L + bytes.getInt(pos + 4));
                    data = bytes.duplicate().position(pos + 8).limit(end).slice().order(ByteOrder.LITTLE_ENDIAN);
                    break;
                }
            }
        }
        ByteBuffer samples = data;
        int fileRate = rate;
        // Robolectric asks the provider at every read: each recorder keeps the source it got first.
        Map<AudioRecord, MicrophoneStandIn> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record,
                r -> new MicrophoneStandIn(samples, fileRate, r.getSampleRate())));
        return samples.limit() / 2.0 / (fileRate > 0 ? fileRate : 22050);
    }

    private short next() {
        if (startNanos == 0) {
            startNanos = System.nanoTime();
        }
        long index = fileRate > 0 ? delivered * fileRate / recordRate : delivered;
        delivered++;
        return index < samples.limit() / 2 ? samples.getShort((int) index * 2) : 0;
    }

    /** Blocks until the samples delivered so far would have been spoken into a real microphone. */
    private void pace() {
        long due = startNanos + delivered * 1_000_000_000L / recordRate - System.nanoTime();
        if (due > 0) {
            try {
                Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        for (int i = 0; i + 1 < sizeInBytes; i += 2) {
            short sample = next();
            audioData[offsetInBytes + i] = (byte) sample;
            audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
        }
        pace();
        return sizeInBytes & ~1;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = next();
        }
        pace();
        return sizeInShorts;
    }
}
