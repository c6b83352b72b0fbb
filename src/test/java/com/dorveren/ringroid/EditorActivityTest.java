/*
 * Drives EditorActivity under Robolectric with generated WAV files. It opens the activity through
 * an ACTION_VIEW Intent, feeds MotionEvents into the waveform view, and idles the main looper so
 * posted and delayed work runs. Drawing stands in for the canvas and records where each paint was
 * used. The tests read that record as what the view shows: waveform lines, grid, timecodes,
 * selection, borders and playback marker.
 */
package com.dorveren.ringroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WaveformView view;

    /** 60 s of 100 ms frames (11520 Hz): quiet, but for a passage that swells and fades from 20 s to 30 s. */
    private File loudPassage() throws IOException {
        int[] gains = new int[600];
        for (int i = 0; i < gains.length; i++) {
            // Frames 200 to 299 rise from 8000 to 12000 and back along half a sine; the other
            // frames stay between 300 and 499.
            gains[i] = i >= 200 && i < 300 ? (int) (8000 + 4000 * Math.sin(Math.PI * (i - 200) / 100)) : 300 + i * 37 % 200;
        }
        File file = Wav.write(folder.newFile("loud.wav"), 11520, 1, Wav.frames(gains));
        // Gives the shadow MediaPlayer the sound's length, which the tap test plays through.
        Wav.registerForPlayback(file);
        return file;
    }

    private EditorActivity open(File file) {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        view = activity.findViewById(R.id.waveform);
        return activity;
    }

    /** One touch event at time t (ms), a pointer at each x. */
    private void touch(int action, long t, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // Pointer ids follow their index and y is fixed at 100, so gestures depend on x alone;
        // every event shares down time 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, t, action, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** What the view draws: the x of each line and rectangle, by paint, and the texts. */
    private static class Drawing extends Canvas {
        /**
         * Keyed by the view's own Paint objects, so tests look up fields such as
         * mSelectedLinePaint.
         */
        final Map<Paint, List<Float>> xs = new HashMap<>();
        final List<String> texts = new ArrayList<>();

        Drawing(WaveformView view) {
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        List<Float> xs(Paint paint) {
            return xs.getOrDefault(paint, List.of());
        }

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            // No override calls the Canvas method, so nothing reaches the bitmap; only the
            // starting x is kept.
            xs.computeIfAbsent(paint, p -> new ArrayList<>()).add(x0);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            xs.computeIfAbsent(paint, p -> new ArrayList<>()).add(left);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /** The playback line's x, after a first draw has let the activity place the marker. */
    private List<Float> marker() {
        new Drawing(view);
        return new Drawing(view).xs(view.mPlaybackLinePaint);
    }

    @Test
    public void opensTheSoundAndProposesItsLoudestPassage() throws IOException {
        open(loudPassage());
        assertTrue(view.hasSoundFile());
        assertTrue(view.isInitialized());
        // Timecode text is 12 scaled by the display density.
        assertEquals(12 * view.getResources().getDisplayMetrics().density, view.mTimecodePaint.getTextSize(), 0);

        Drawing drawing = new Drawing(view);
        assertFalse(drawing.xs(view.mUnselectedLinePaint).isEmpty());
        // Nothing is selected yet, because the activity starts from a start and end of 0.
        assertTrue(drawing.xs(view.mSelectedLinePaint).isEmpty());
        assertTrue(drawing.xs(view.mGridPaint).size() > 1);
        assertFalse(drawing.texts.isEmpty());
        for (String label : drawing.texts) {
            assertTrue(label, label.matches("\\d+:\\d\\d"));
        }

        // Idling 750 ms lets the view's delayed proposal run; its start must fall inside the loud
        // passage from 20 s to 30 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(750));
        double start = view.pixelsToSeconds(view.getStart());
        assertTrue(start + " s", start >= 20 && start < 30);
        assertTrue(view.getEnd() > view.getStart());
        drawing = new Drawing(view);
        assertFalse(drawing.xs(view.mSelectedLinePaint).isEmpty());
        // The selection's rectangle and both borders are drawn half a pixel to the right of their
        // positions.
        assertEquals(List.of(view.getStart() + 0.5f), drawing.xs(view.mSelectedRectangle));
        assertEquals(List.of(view.getStart() + 0.5f, view.getEnd() + 0.5f), drawing.xs(view.mBorderLinePaint));
    }

    @Test
    public void theProposedSelectionSpansTheWholeRunOfPeaks() throws IOException {
        // 40 s of 100 ms frames: a passage of 60 frames, whose peaks, once smoothed, run from its
        // second frame to its second-to-last, and four louder spikes 4 s apart that fill the top
        // 1% of gains. The passage's run is closed by a gap first, then reaches the last point.
        // At level 1 a pixel is a frame.
        for (int[] layout : new int[][] {{100, 250}, {250, 30}}) {
            int passage = layout[0];
            int spikes = layout[1];
            int[] gains = new int[400];
            Arrays.fill(gains, 1000);
            Arrays.fill(gains, passage, passage + 60, 9000);
            // Four spikes 40 frames (4 s) apart, each three frames wide, centred on frames spikes,
            // spikes + 40, spikes + 80 and spikes + 120.
            for (int spike = spikes; spike < spikes + 160; spike += 40) {
                Arrays.fill(gains, spike - 1, spike + 2, 20000);
            }
            open(Wav.write(folder.newFile(), 11520, 1, Wav.frames(gains)));
            view.setZoomLevel(1);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(750));

            assertEquals(passage + 1, view.getStart());
            assertEquals(passage + 58, view.getEnd());
        }
    }

    @Test
    public void aMostlyQuietSoundHasItsOnlyPassageProposed() throws IOException {
        // 40 s of silence but for a swell of 1 s at 20 s: too few peaks for 8% of the pixels.
        int[] gains = new int[400];
        for (int i = 0; i < 10; i++) {
            // Frames 200 to 209 follow half a sine over 11 steps, so none is silent and the
            // loudest frames are in the middle.
            gains[200 + i] = (int) (9000 * Math.sin(Math.PI * (i + 1) / 11));
        }
        open(Wav.write(folder.newFile(), 11520, 1, Wav.frames(gains)));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(750));

        double start = view.pixelsToSeconds(view.getStart());
        assertTrue(start + " s", start >= 19.5 && start <= 20.5);
    }

    @Test
    public void aPinchZoomsInThenOut() throws IOException {
        open(loudPassage());
        int level = view.getZoomLevel();
        // Puts pointer index 1 into the action, which marks the second finger's down and up.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 0, 60);
        touch(MotionEvent.ACTION_POINTER_DOWN | pointer1, 0, 60, 260);
        for (int i = 1; i <= 6; i++) {
            // The fingers spread from 200 to 320 pixels apart, enough for one level in.
            touch(MotionEvent.ACTION_MOVE, 100 * i, 60 - 10 * i, 260 + 10 * i);
        }
        assertEquals(level + 1, view.getZoomLevel());
        for (int i = 1; i <= 5; i++) {
            // They then close from 300 to 220 pixels apart, which brings the level back.
            touch(MotionEvent.ACTION_MOVE, 600 + 100 * i, 10 * i, 320 - 10 * i);
        }
        touch(MotionEvent.ACTION_POINTER_UP | pointer1, 2000, 50, 270);
        touch(MotionEvent.ACTION_UP, 2000, 50);
        assertEquals(level, view.getZoomLevel());
    }

    @Test
    public void aDragAndAFlingScrollWithinTheWaveform() throws IOException {
        open(loudPassage());
        view.zoomIn();
        int offset = view.getOffset();
        int end = view.maxPos() - view.getWidth();

        touch(MotionEvent.ACTION_DOWN, 0, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 150);
        touch(MotionEvent.ACTION_MOVE, 200, 100);
        // Holding still for 900 ms before lifting leaves no speed to fling, so the drag alone
        // moves the offset by 100.
        touch(MotionEvent.ACTION_MOVE, 1100, 100);
        touch(MotionEvent.ACTION_UP, 1200, 100);
        assertEquals(offset + 100, view.getOffset());

        touch(MotionEvent.ACTION_DOWN, 2000, 10);
        // Dragging right by 300 lowers the offset, and the test expects it to stop at 0, the lower
        // bound that show clamps to.
        touch(MotionEvent.ACTION_MOVE, 2100, 310);
        touch(MotionEvent.ACTION_MOVE, 3000, 310);
        touch(MotionEvent.ACTION_UP, 3100, 310);
        assertEquals(0, view.getOffset());

        // A 200-pixel swipe in 30 ms flings far enough left to stop at the last offset, maxPos
        // less the width.
        touch(MotionEvent.ACTION_DOWN, 4000, 300);
        touch(MotionEvent.ACTION_MOVE, 4010, 250);
        touch(MotionEvent.ACTION_MOVE, 4020, 150);
        touch(MotionEvent.ACTION_UP, 4030, 100);
        assertEquals(end, view.getOffset());
    }

    @Test
    public void aTapPlaysFromThereAndTheMarkerFollowsUntilItStops() throws IOException {
        open(loudPassage());
        touch(MotionEvent.ACTION_DOWN, 0, 100);
        touch(MotionEvent.ACTION_UP, 50, 100);
        shadowOf(getMainLooper()).idle();
        // With the offset still 0, the marker sits where the tap was.
        assertEquals(List.of(100f), marker());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of looper time advance the shadow player 3000 ms past the tapped time.
        assertEquals(List.of((float) view.millisecsToPixels(view.pixelsToMillisecs(100) + 3000)), marker());

        touch(MotionEvent.ACTION_DOWN, 5000, 100);
        touch(MotionEvent.ACTION_UP, 5050, 100);
        // A second tap while playing stops playback and clears the marker.
        assertTrue(marker().isEmpty());

        touch(MotionEvent.ACTION_DOWN, 6000, 300);
        touch(MotionEvent.ACTION_UP, 6050, 300);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The test expects playback from x 300 to reach the end within 10 s, after which a draw
        // releases the player and the marker disappears.
        assertTrue(marker().isEmpty());
    }

    @Test
    public void refusesAFileThatIsNotASound() throws IOException {
        File text = folder.newFile("notes.wav");
        Files.writeString(text.toPath(), "not a sound at all");

        // The activity finishes before it sets its layout, so findViewById finds nothing and view
        // stays null; the failure is logged under the activity's tag.
        assertTrue(open(text).isFinishing());
        assertNull(view);
        assertFalse(ShadowLog.getLogsForTag("EditorActivity").isEmpty());
    }
}
