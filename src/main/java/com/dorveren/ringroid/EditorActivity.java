/*
 * Opens the file named by the Intent's Uri path, parses it with CheapSoundFile, and finishes with
 * a log entry if that fails. Once the view is laid out, it hands over the sound and an empty
 * selection. It then turns the view's callbacks into scrolling, zooming, selecting and playback.
 * Touch start records the x and offset that move and end work from. mPlayer is non-null only while
 * playback runs, and each draw moves the marker while it does.
 */
package com.dorveren.ringroid;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The editor: opens the sound file named by the launching Intent's data Uri in a WaveformView,
 * and answers the view's gestures by scrolling, zooming and playing.
 */
public class EditorActivity extends Activity implements WaveformView.WaveformListener {
    private static final String TAG = "EditorActivity";
    // A touch that moves no further than this many pixels is a tap.
    private static final int TAP_SLOP = 5;
    // A fling carries the waveform as far as its speed would in this many seconds.
    private static final float FLING_SECONDS = 0.25f;

    private WaveformView mWaveformView;
    private CheapSoundFile mSoundFile;
    private File mFile;
    private int mDuration;
    private MediaPlayer mPlayer;
    private float mTouchStart;
    private int mTouchInitialOffset;
    private boolean mTouchMoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        try {
            if (uri == null || uri.getPath() == null) {
                throw new IOException("No sound file given");
            }
            mFile = new File(uri.getPath());
            mSoundFile = new CheapSoundFile(mFile);
        } catch (IOException e) {
            Log.e(TAG, "Can't open the sound: " + e.getMessage());
            // Returning before setContentView leaves the activity without a waveform view.
            finish();
            return;
        }
        // Whole seconds, truncated: 600 frames × 1152 / 11520 Hz = 60; the long cast keeps the
        // product from overflowing.
        mDuration = (int) ((long) mSoundFile.getNumFrames() * mSoundFile.getSamplesPerFrame() / mSoundFile.getSampleRate());

        setContentView(R.layout.activity_editor);
        mWaveformView = findViewById(R.id.waveform);
        mWaveformView.setListener(this);
        // Runs once the view has been laid out, as setSoundFile builds its zoom table from the width.
        mWaveformView.post(() -> {
            mWaveformView.recomputeHeights(getResources().getDisplayMetrics().density);
            mWaveformView.setParameters(0, 0, 0, mDuration);
            mWaveformView.setSoundFile(mSoundFile);
        });
    }

    @Override
    protected void onDestroy() {
        if (mPlayer != null) {
            stopPlayback();
        }
        super.onDestroy();
    }

    private void show(int start, int end, int offset) {
        // Offsets run from 0 to how far the waveform extends past the view: with maxPos 1200 and a
        // 400-pixel view, 0 to 800; a waveform narrower than the view allows only 0.
        int maxOffset = Math.max(0, mWaveformView.maxPos() - mWaveformView.getWidth());
        mWaveformView.setParameters(start, end, Math.max(0, Math.min(offset, maxOffset)), mDuration);
        mWaveformView.invalidate();
    }

    private void scrollTo(int offset) {
        show(mWaveformView.getStart(), mWaveformView.getEnd(), offset);
    }

    @Override
    public void CreateSelection(double startsec, double endsec) {
        show(mWaveformView.secondsToPixels(startsec), mWaveformView.secondsToPixels(endsec), mWaveformView.getOffset());
    }

    @Override
    public void waveformZoomIn() {
        mWaveformView.zoomIn();
    }

    @Override
    public void waveformZoomOut() {
        mWaveformView.zoomOut();
    }

    @Override
    public void waveformTouchStart(float x) {
        mTouchStart = x;
        mTouchInitialOffset = mWaveformView.getOffset();
        mTouchMoved = false;
    }

    @Override
    public void waveformTouchMove(float x) {
        // Once the touch passes the slop the flag stays set, so a drag that returns to its start
        // still does not play.
        mTouchMoved |= Math.abs(x - mTouchStart) > TAP_SLOP;
        // Moving left raises the offset: going from x 200 to x 100 scrolls 100 pixels further in.
        scrollTo(mTouchInitialOffset + (int) (mTouchStart - x));
    }

    @Override
    public void waveformFling(float vx) {
        // A speed of 1000 pixels per second moves the waveform 250 pixels, against the finger's
        // direction just as a drag does.
        scrollTo(mWaveformView.getOffset() - (int) (vx * FLING_SECONDS));
    }

    @Override
    public void waveformTouchEnd() {
        if (mTouchMoved) {
            return;
        }
        if (mPlayer != null) {
            stopPlayback();
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFile.getAbsolutePath());
            mPlayer.prepare();
            // Starts from the time under the touch: the scroll offset plus the x where the tap
            // began.
            mPlayer.seekTo(mWaveformView.pixelsToMillisecs(mWaveformView.getOffset() + (int) mTouchStart));
            mPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "Can't play the sound: " + e.getMessage());
            // Releasing here returns mPlayer to null, so the next tap tries again.
            stopPlayback();
            return;
        }
        mWaveformView.invalidate();
    }

    @Override
    public void waveformDraw() {
        if (mPlayer == null) {
            return;
        }
        // Each draw places the marker and asks for another, so the view keeps redrawing while
        // playback runs; once the player stops, the next draw releases it.
        if (mPlayer.isPlaying()) {
            mWaveformView.setPlayback(mWaveformView.millisecsToPixels(mPlayer.getCurrentPosition()));
            mWaveformView.invalidate();
        } else {
            stopPlayback();
        }
    }

    private void stopPlayback() {
        mPlayer.release();
        mPlayer = null;
        mWaveformView.setPlayback(-1);
        mWaveformView.invalidate();
    }
}
