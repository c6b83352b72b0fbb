/*
 * Checks CheapSoundFile on WAV files built by Wav.write. It covers peaks per frame for mono and
 * stereo, the rate and frame count, and refusal of a missing file, text, 8-bit PCM and a data
 * chunk without samples.
 */
package com.dorveren.ringroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CheapSoundFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsMonoFramesWithAPartialLastFrame() throws IOException {
        short[] samples = new short[2 * 1152 + 5];
        samples[10] = 200;
        samples[11] = -300;
        samples[1152 + 3] = 32767;
        // Index 2302 lies in frame 1 (2302 / 1152 = 1), and -32768 reads as 32768, above the 32767
        // beside it.
        samples[2 * 1151] = -32768;
        samples[2 * 1152 + 4] = 7;
        CheapSoundFile sound = new CheapSoundFile(Wav.write(folder.newFile(), 8000, 1, samples));

        assertEquals(8000, sound.getSampleRate());
        assertEquals(1152, sound.getSamplesPerFrame());
        assertEquals(3, sound.getNumFrames());
        assertArrayEquals(new int[] {300, 32768, 7}, sound.getFrameGains());
    }

    @Test
    public void takesTheLoudestChannel() throws IOException {
        short[] samples = new short[2 * 1153];
        samples[0] = 100;
        // Stereo interleaves the channels: index 1001 is the second channel of sample 500, which
        // is still in frame 0.
        samples[2 * 500 + 1] = -2000;
        samples[2 * 1152] = 5;
        samples[2 * 1152 + 1] = -6;
        CheapSoundFile sound = new CheapSoundFile(Wav.write(folder.newFile(), 22050, 2, samples));

        assertEquals(22050, sound.getSampleRate());
        assertArrayEquals(new int[] {2000, 6}, sound.getFrameGains());
    }

    @Test
    public void refusesWhatIsNotA16BitPcmWave() throws IOException {
        File text = folder.newFile();
        Files.writeString(text.toPath(), "not a sound at all");
        File eightBit = Wav.write(folder.newFile(), 8000, 1, new short[100]);
        byte[] bytes = Files.readAllBytes(eightBit.toPath());
        // Byte 34 is the low byte of bits per sample: 12 header bytes, 8 bytes of chunk header,
        // then offset 14.
        bytes[34] = 8;
        Files.write(eightBit.toPath(), bytes);
        // No samples give a data chunk of size 0, so no usable data is found.
        File empty = Wav.write(folder.newFile(), 8000, 1);

        for (File file : new File[] {new File(folder.getRoot(), "missing.wav"), text, eightBit, empty}) {
            assertThrows(file.getName(), IOException.class, () -> new CheapSoundFile(file));
        }
    }
}
