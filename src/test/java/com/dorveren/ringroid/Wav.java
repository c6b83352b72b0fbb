/*
 * Builds test WAV files byte by byte and makes mono samples from per-frame gains. It also
 * registers files with the shadow MediaPlayer, using the length CheapSoundFile reports.
 */
package com.dorveren.ringroid;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes 16-bit PCM WAV files for the tests, and lets Robolectric's MediaPlayer play them. */
final class Wav {
    private Wav() {
    }

    /** A LIST chunk of odd size, with its pad byte, stands between fmt and data. */
    static File write(File file, int rate, int channels, short... samples) throws IOException {
        // The header takes 56 bytes: 12 for RIFF and WAVE, 24 for fmt, 12 for LIST with its pad
        // byte, and 8 for the data header. The RIFF size leaves out its own first 8 bytes.
        ByteBuffer b = ByteBuffer.allocate(56 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(48 + 2 * samples.length).put(ascii("WAVEfmt ")).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16)
                .put(ascii("LIST")).putInt(3).put(ascii("abc\0"))
                .put(ascii("data")).putInt(2 * samples.length);
        for (short sample : samples) {
            b.putShort(sample);
        }
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** Mono samples that hold each gain for one frame of 1152 samples. */
    static short[] frames(int... gains) {
        short[] samples = new short[gains.length * 1152];
        for (int i = 0; i < samples.length; i++) {
            // Sample i belongs to frame i / 1152, so each gain fills one whole frame.
            samples[i] = (short) gains[i / 1152];
        }
        return samples;
    }

    /** Registers the file's duration, as CheapSoundFile reads it, with Robolectric's MediaPlayer. */
    static void registerForPlayback(File file) throws IOException {
        CheapSoundFile sound = new CheapSoundFile(file);
        // Milliseconds of whole frames: 600 frames × 1152 × 1000 / 11520 = 60000; the long keeps
        // the product from overflowing.
        long millis = (long) sound.getNumFrames() * sound.getSamplesPerFrame() * 1000 / sound.getSampleRate();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) millis, 0));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
