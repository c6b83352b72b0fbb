/*
 * Tests WaveformView on its own, laid out at 400 by 300 pixels, with silent sounds of a chosen
 * number of 100 ms frames. It checks which zoom level a sound opens at and how wide each level
 * makes the waveform. It also checks that setZoomLevel matches stepping, and the conversions
 * between time and pixels.
 */
package com.dorveren.ringroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View.MeasureSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaveformViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A view 400 pixels wide, given a sound of frames of 100 ms (11520 Hz, 1152 samples a frame). */
    private WaveformView view(int frames) throws IOException {
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication(), null);
        // The view has its width before setSoundFile is called, which the zoom levels depend on.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        view.setSoundFile(new CheapSoundFile(Wav.write(folder.newFile(), 11520, 1, Wav.frames(new int[frames]))));
        return view;
    }

    @Test
    public void squeezesALongSoundIntoTheWidthAtLevelZero() throws IOException {
        WaveformView view = view(600);

        assertEquals(0, view.getZoomLevel());
        // 600 frames are wider than 400 pixels, so level 0 squeezes them into the width; each
        // level n above it then gives n pixels per frame.
        assertEquals(400, view.maxPos());
        for (int level = 1; level < 6; level++) {
            view.zoomIn();
            assertEquals(600 * level, view.maxPos());
        }
    }

    @Test
    public void opensAShortSoundAtTheFirstLevelWiderThanTheView() throws IOException {
        WaveformView view = view(150);

        // 150 frames fit in 400 pixels, so the view starts at level 2, the first level wider than
        // the view at 450 pixels.
        assertEquals(2, view.getZoomLevel());
        assertEquals(450, view.maxPos());
        view.zoomOut();
        view.zoomOut();
        // Level 0 shows the 150 frames in 150 pixels, and there is no lower level.
        assertEquals(150, view.maxPos());
        assertFalse(view.canZoomOut());
    }

    @Test
    public void setZoomLevelStepsThereAsZoomInAndZoomOutDo() throws IOException {
        WaveformView view = view(600);
        WaveformView stepped = view(600);
        view.setParameters(40, 100, 20, 60);
        stepped.setParameters(40, 100, 20, 60);

        // Jumping to a level must leave start, end and offset as zooming one step at a time would.
        view.setZoomLevel(3);
        for (int i = 0; i < 3; i++) {
            stepped.zoomIn();
        }
        assertEquals(3, view.getZoomLevel());
        assertEquals(List.of(stepped.getStart(), stepped.getEnd(), stepped.getOffset()), List.of(view.getStart(), view.getEnd(), view.getOffset()));

        view.setZoomLevel(1);
        stepped.zoomOut();
        stepped.zoomOut();
        assertEquals(1, view.getZoomLevel());
        assertEquals(List.of(stepped.getStart(), stepped.getEnd(), stepped.getOffset()), List.of(view.getStart(), view.getEnd(), view.getOffset()));
    }

    @Test
    public void convertsTimeAndPixelsThroughTheZoomFactor() throws IOException {
        // Level 0 squeezes 600 frames (60 s) into 400 pixels: 40 pixels for 6 s.
        WaveformView view = view(600);

        // 60 s over 400 pixels is 20/3 pixels a second, so 6 s is 40 pixels; at 10 frames a
        // second, 6 s is 60 frames.
        assertEquals(40, view.secondsToPixels(6.0));
        assertEquals(6.0, view.pixelsToSeconds(40), 1e-5);
        assertEquals(40, view.millisecsToPixels(6000));
        assertEquals(6000, view.pixelsToMillisecs(40));
        assertEquals(60, view.secondsToFrames(6.0));
    }
}
