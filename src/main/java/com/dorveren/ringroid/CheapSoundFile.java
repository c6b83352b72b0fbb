/*
 * Loads a whole RIFF/WAVE file into memory and walks its chunks in order. The fmt chunk must
 * describe 16-bit PCM and supplies the channel count and sample rate. The first later data chunk
 * that holds at least one sample is reduced to one peak per 1152-sample frame. A data chunk seen
 * before fmt is skipped, and a file with no usable data throws an IOException.
 */
package com.dorveren.ringroid;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a RIFF/WAVE file of 16-bit PCM, mono or stereo, and keeps the loudest sample of each
 * frame of 1152 samples.
 */
public class CheapSoundFile {
    private static final int SAMPLES_PER_FRAME = 1152;

    private int mSampleRate;
    private int mNumFrames;
    private int[] mFrameGains;

    public CheapSoundFile(File file) throws IOException {
        if (!file.isFile()) {
            throw new IOException("No such file: " + file);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The length test comes first so that chunkId never reads past a file shorter than the
        // 12-byte header.
        if (bytes.length < 12 || !chunkId(bytes, 0).equals("RIFF") || !chunkId(bytes, 8).equals("WAVE")) {
            throw new IOException("Not a RIFF/WAVE file: " + file);
        }
        int channels = 0;
        // Chunks follow the 12-byte header, each an id, a size and a body padded to an even size.
        // A size is unsigned, and is cut to what the file holds.
        for (int pos = 12; pos + 8 <= bytes.length; ) {
            String id = chunkId(bytes, pos);
            // Masking reads the size as unsigned, so 0xFFFFFFFF is not taken as -1; a chunk that
            // claims 1000 bytes with only 100 left after its header is read as 100.
            int size = (int) Math.min(buffer.getInt(pos + 4) & 0xFFFFFFFFL, bytes.length - pos - 8);
            pos += 8;
            if (id.equals("fmt ")) {
                // Format tag 1 at offset 0 means PCM, and bits per sample sits at offset 14; the
                // size < 16 test keeps those reads inside the chunk.
                if (size < 16 || buffer.getShort(pos) != 1 || buffer.getShort(pos + 14) != 16) {
                    throw new IOException("Not 16-bit PCM: " + file);
                }
                channels = buffer.getShort(pos + 2);
                mSampleRate = buffer.getInt(pos + 4);
            } else if (id.equals("data") && channels > 0) {
                // Counts samples per channel and drops a partial one: 10 bytes of stereo give 10 /
                // 4 = 2.
                int samples = size / (2 * channels);
                if (samples > 0) {
                    readGains(buffer, pos, samples, channels);
                    return;
                }
            }
            pos += size + (size & 1);
        }
        throw new IOException("No 16-bit PCM sound data in " + file);
    }

    private static String chunkId(byte[] bytes, int pos) {
        return new String(bytes, pos, 4, StandardCharsets.US_ASCII);
    }

    private void readGains(ByteBuffer buffer, int pos, int samples, int channels) {
        // Rounds up so that a partial last frame counts: 2309 samples give (2309 + 1151) / 1152 =
        // 3 frames.
        mNumFrames = (samples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        mFrameGains = new int[mNumFrames];
        for (int i = 0; i < samples * channels; i++) {
            // The short becomes an int before abs, so -32768 gives 32768 and gains range from 0 to
            // 32768.
            int gain = Math.abs(buffer.getShort(pos + 2 * i));
            int frame = i / channels / SAMPLES_PER_FRAME;
            if (gain > mFrameGains[frame]) {
                mFrameGains[frame] = gain;
            }
        }
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }
}
