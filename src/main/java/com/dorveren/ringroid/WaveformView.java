/*
 * Draws a loaded sound's frame gains as a waveform of averaged bars, with a shaded selection, a
 * playback marker, a time ruler and time labels. setSoundFile reads the gains, derives a gain
 * range and a table of zoom levels, and for short sounds later proposes a selection through the
 * listener. Touches, flings and pinches are not acted on here; they are passed to the
 * WaveformListener, which is expected to call back with setParameters, setPlayback and zoom calls.
 * Selection, offset and playback positions are all pixel columns at the current zoom level.
 */
package com.dorveren.ringroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;

public class WaveformView extends View {
    /**
     * Callbacks the view makes; touch positions are raw x coordinates in the view, and
     * CreateSelection receives seconds.
     */
    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformDraw();

        void CreateSelection(double startsec, double endsec);

        void waveformZoomIn();

        void waveformZoomOut();
    }

    // Paints
    public Paint mGridPaint;
    public Paint mSelectedLinePaint;
    public Paint mUnselectedLinePaint;
    public Paint mUnselectedBkgndLinePaint;
    public Paint mBorderLinePaint;
    public Paint mPlaybackLinePaint;
    public Paint mTimecodePaint;
    public Paint mSelectedRectangle;

    private static final String TAG = "WaveformView2";
    /**
     * Waveform length in pixels at each zoom level, filled by computeDoublesForAllZoomLevels; null
     * until a sound file is set.
     */
    private int[] mLenByZoomLevel;
    /**
     * Pixels per frame at each zoom level, used by every time and pixel conversion and by
     * getScaledHeight.
     */
    private float[] mZoomFactorByZoomLevel;
    private int mZoomLevel;
    /**
     * maxheight starts at 1 and is only ever raised by GetMaxHeight, so it keeps its largest value
     * across calls.
     */
    private int maxheight = 1, minHeight4, minHeight6, minHeight19, minHeight40;
    private int mNumZoomLevels;
    private int mSampleRate;
    private int mSamplesPerFrame;
    private int mOffset, mSoundDuration;
    private int mSelectionStart;
    /**
     * mHeightSum and mZeroCount carry the running bar average between drawWaveformUnPlayed calls.
     */
    private int mSelectionEnd, mPixelsPerBar = 15, mHeightSum = 0, mZeroCount = 0;
    private int mPlaybackPos;
    private float mDensity;
    private float mInitialScaleSpan;
    private boolean mInitialized;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private WaveformListener mListener;
    private CheapSoundFile mSoundFile;
    /**
     * Gain normalisation values set once per sound by computeDoublesForAllZoomLevels and read by
     * every getHeight call.
     */
    private float scaleFactor, range, minGain;
    private Context context;
    /**
     * Peaks found by FilterData, in increasing pixel order.
     */
    private ArrayList<SelectionPoint> dataPointsArrayList;


    /**
     * Minimum heights are converted from dp once here, so they follow the display density at
     * construction time.
     */
    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        minHeight19 = dpToPx(19);
        minHeight4 = dpToPx(4);
        minHeight6 = dpToPx(6);
        minHeight40 = dpToPx(40);
        setFocusable(false);

        mSelectedRectangle = new Paint();
        mSelectedRectangle.setAntiAlias(false);
        mSelectedRectangle.setStyle(Paint.Style.FILL_AND_STROKE);
        mSelectedRectangle.setColor(getResources().getColor(R.color.editor_selected_rectangle_color));

        mGridPaint = new Paint();
        mGridPaint.setAntiAlias(false);
        mGridPaint.setStrokeWidth(dpToPx(1));
        mGridPaint.setColor(getResources().getColor(R.color.editor_grind_paint_color));

        mSelectedLinePaint = new Paint();
        mSelectedLinePaint.setAntiAlias(false);
        mSelectedLinePaint.setStrokeWidth(dpToPx(2));
        mSelectedLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mSelectedLinePaint.setColor(getResources().getColor(R.color.editor_selected_line_paint_color));

        mUnselectedLinePaint = new Paint();
        mUnselectedLinePaint.setAntiAlias(false);
        mUnselectedLinePaint.setStrokeWidth(dpToPx(2));
        mUnselectedLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mUnselectedLinePaint.setColor(getResources().getColor(R.color.editor_mUnselectedline_color));

        mUnselectedBkgndLinePaint = new Paint();
        mUnselectedBkgndLinePaint.setAntiAlias(false);
        mUnselectedBkgndLinePaint.setColor(getResources().getColor(R.color.editor_waveform_bg_color));

        mBorderLinePaint = new Paint();
        mBorderLinePaint.setAntiAlias(true);
        mBorderLinePaint.setStrokeWidth(dpToPx(2));
        mBorderLinePaint.setColor(getResources().getColor(R.color.editor_border_line_paint_color));

        mPlaybackLinePaint = new Paint();
        mPlaybackLinePaint.setAntiAlias(false);
        mPlaybackLinePaint.setStrokeWidth(dpToPx(1));
        mPlaybackLinePaint.setColor(getResources().getColor(R.color.editor_play_back_line_paint_color));

        mTimecodePaint = new Paint();
        mTimecodePaint.setTextSize(dpToPx(2));
        mTimecodePaint.setAntiAlias(true);
        mTimecodePaint.setColor(getResources().getColor(R.color.editor_time_code_paint_color));

        // A fling is handed to the listener as the horizontal velocity only; mListener must be set
        // before any touch input reaches this view.
        mGestureDetector = new GestureDetector(
                context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        mListener.waveformFling(vx);
                        Log.d(getClass().getSimpleName(), "onFling: vx " + vx);
                        return true;
                    }
                }
        );

        mScaleGestureDetector = new ScaleGestureDetector(
                context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    public boolean onScaleBegin(ScaleGestureDetector d) {
                        mInitialScaleSpan = Math.abs(d.getCurrentSpanX());
                        return true;
                    }
                    // Each time the horizontal finger span grows or shrinks by more than 40 px
                    // from the baseline, one zoom step is requested and the baseline moves. From a
                    // span of 200, reaching 245 zooms in once and 245 becomes the new baseline.
                    public boolean onScale(ScaleGestureDetector d) {
                        float scale = Math.abs(d.getCurrentSpanX());
                        if (scale - mInitialScaleSpan > 40) {
                            mListener.waveformZoomIn();
                            mInitialScaleSpan = scale;
                        }
                        if (scale - mInitialScaleSpan < -40) {
                            mListener.waveformZoomOut();
                            mInitialScaleSpan = scale;
                        }
                        return true;
                    }
                }
        );

        mSoundFile = null;
        mLenByZoomLevel = null;

        mOffset = 0;
        mPlaybackPos = -1;
        mSelectionStart = 0;
        mSelectionEnd = 0;
        mDensity = 1.0f;
        mInitialized = false;

        computePixelsPerBar();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The scale detector sees every event first, so a pinch still moves through the plain
        // down, move and up callbacks below.
        mScaleGestureDetector.onTouchEvent(event);
        // When the gesture detector reports a fling, the up event is not passed on as
        // waveformTouchEnd.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mListener.waveformTouchStart(event.getX());
                Log.d(getClass().getSimpleName(), "onTouchEvent: ACTION_DOWN ");
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.waveformTouchMove(event.getX());
                Log.d(getClass().getSimpleName(), "onTouchEvent: ACTION_MOVE ");
                break;
            case MotionEvent.ACTION_UP:
                mListener.waveformTouchEnd();
                Log.d(getClass().getSimpleName(), "onTouchEvent: ACTION_UP ");
                break;
        }
        return true;
    }

    public boolean hasSoundFile() {
        return mSoundFile != null;
    }

    /**
     * Reads the sample rate and frame size, then builds the zoom tables from the measured width,
     * so the view should already be laid out. With a width of 0 the first branch in
     * computeDoublesForAllZoomLevels gives level 0 a length and factor of 0.
     */
    public void setSoundFile(CheapSoundFile soundFile) {
        mSoundFile = soundFile;
        mSampleRate = mSoundFile.getSampleRate();
        mSamplesPerFrame = mSoundFile.getSamplesPerFrame();

        computeDoublesForAllZoomLevels();

        // The automatic selection runs only when mSoundDuration is below 480, so setParameters
        // must be called before this method for the check to see the real duration. Its default of
        // 0 always passes.
        if (mSoundDuration < 480) {
            // The block runs 750 ms later on the view's thread and reads the zoom level and
            // measured height as they are at that moment.
            postDelayed(() -> {

                FilterData();

                ArrayList<SelectionPoint> runs = new ArrayList<SelectionPoint>();

                // group points that lie within 2.5 seconds of each other
                int c = -1;
                // Points arrive in pixel order, and their start values are in milliseconds from
                // pixelsToMillisecs. Neighbours 2500 ms or less apart join one run, and c counts
                // the joins in the current run less one. A run goes from its first point's start
                // to its last point's start.
                for (int i = 0; i < dataPointsArrayList.size() - 1; i++) {

                    if (dataPointsArrayList.get(i + 1).getStartsec() - dataPointsArrayList.get(i).getStartsec() <= 2500.0) {
                        c++;
                        if (dataPointsArrayList.size() == i + 2) {
                            // At the last pair the run is closed in place. The start index i - c
                            // reaches back to the run's first point, because c was already
                            // incremented for this join.
                            runs.add(new SelectionPoint(i + 1, c, dataPointsArrayList.get(i - c).getStartsec(), dataPointsArrayList.get(i + 1).getStartsec()));
                        }
                    } else {
                        // The closed run ends at point i; with c at -1 the start index i - c - 1
                        // is i itself, giving a one-point run.
                        runs.add(new SelectionPoint(i + 1, c, dataPointsArrayList.get(i - c - 1).getStartsec(), dataPointsArrayList.get(i).getStartsec()));
                        c = -1;

                    }
                }

                int l_yPos = 0;
                double s_Pos = 0, e_Pos = 0;
                // Chooses the run with the most joins, keeping the first on ties; it needs a count
                // above 0, so at least three points. With no such run, both positions stay 0.
                for (int n = 0; n < runs.size(); n++) {
                    if (runs.get(n).getYposition() > l_yPos) {
                        s_Pos = runs.get(n).getStartsec();
                        e_Pos = runs.get(n).getEndsec();
                        l_yPos = runs.get(n).getYposition();
                    }
                }

                // Runs shorter than 40000 ms are stretched at their end to 40000 ms, unless that
                // would pass the last pixel's time. With no run chosen, the end becomes 40000 and
                // the start is raised to 1000 below, giving a 1 s to 40 s selection.
                double length = e_Pos - s_Pos;
                if (length < 40000)// 40 seconds
                {
                    double extended = 40000 - length + e_Pos;
                    if (extended < pixelsToMillisecs(mLenByZoomLevel[mZoomLevel] - 1)) {
                        e_Pos = extended;
                    }
                }
                if (s_Pos / 1000 < 1)
                {
                    s_Pos = 1000;
                }

                // Converts the chosen millisecond positions to seconds for the listener.
                mListener.CreateSelection(s_Pos/1000, e_Pos/1000);

            }, 750L);
        }
    }


    /**
     * Scans every pixel of the current level and raises maxheight to the tallest bar height that
     * is still below half the measured height.
     */
    private void GetMaxHeight() {
        for (int i = 0; i < mLenByZoomLevel[mZoomLevel]; i++) {
            int measuredHeight = getMeasuredHeight(),
                    pixelHeight = (int) ((getScaledHeight(mZoomFactorByZoomLevel[mZoomLevel], i) * measuredHeight / 2));
            if (pixelHeight > maxheight) {
                if ((pixelHeight < (measuredHeight / 2))) {
                    maxheight = pixelHeight;
                }
            }

        }

    }

    /**
     * Lowers a height threshold one percent per pass, starting at 84 percent of maxheight, and
     * collects each pixel at or above it until enough peaks are found. With maxheight 100 the
     * first pass keeps heights of 84 or more, the second 83 or more.
     */
    private void FilterData() {
        GetMaxHeight();
        int variationHeightLevel = 0;
        dataPointsArrayList = new ArrayList<SelectionPoint>();
        // FilterData wants 8% of the current level's pixels as peaks; a 1000px waveform needs 80.
        // It stops with fewer once the next bar would fall below 1.
        int desiredPeakCount = mLenByZoomLevel[mZoomLevel] * 8 / 100;

        // Each pass rebuilds the list from scratch, so only the last pass's peaks remain.
        while (dataPointsArrayList.size() < desiredPeakCount && maxheight * (84 - variationHeightLevel) / 100 > 0) {
            variationHeightLevel++;
            dataPointsArrayList.clear();

            for (int i = 0; i < mLenByZoomLevel[mZoomLevel]; i++) {
                int measuredHeight = getMeasuredHeight(),
                        pixelHeight = (int) ((getScaledHeight(mZoomFactorByZoomLevel[mZoomLevel], i) * measuredHeight / 2));
                // Integer division gives at least 1 only when pixelHeight reaches the threshold,
                // and bars at or above half the view height are left out as in GetMaxHeight.
                if (maxheight * (85 - variationHeightLevel) != 0 && (pixelHeight / ((maxheight * (85 - variationHeightLevel) / 100)) > 0)) {
                    if (pixelHeight < (measuredHeight / 2)) {
                        dataPointsArrayList.add(new SelectionPoint(i, pixelHeight, pixelsToMillisecs(i), 0.0));
                    }
                }
            }
        }
    }


    public boolean isInitialized() {
        return mInitialized;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * Steps one level at a time so selection and offset are rescaled by each step. zoomLevel must
     * lie between 0 and mNumZoomLevels - 1, since zoomIn and zoomOut do nothing at the ends and
     * the loops would not finish.
     */
    public void setZoomLevel(int zoomLevel) {
        while (mZoomLevel > zoomLevel) {
            zoomOut();
        }
        while (mZoomLevel < zoomLevel) {
            zoomIn();
        }
    }

    private boolean canZoomIn() {
        return mZoomLevel < mNumZoomLevels - 1;
    }

    /**
     * Scales selection and offset by the ratio of the new level's length to the old one.
     */
    public void zoomIn() {
        if (canZoomIn()) {
            mZoomLevel++;
            float ratio = (float) mLenByZoomLevel[mZoomLevel] / mLenByZoomLevel[mZoomLevel - 1];
            mSelectionStart = (int) (mSelectionStart * ratio);
            mSelectionEnd = (int) (mSelectionEnd * ratio);
            // Keeps the same view width of content in the adjusted offset. Going from 1000 to 2000
            // px with a 500 px view, the ratio is 2 and an offset of 100 becomes (100 + 250) * 2 -
            // 250 = 450.
            mOffset = (int) ((mOffset + (int) (getMeasuredWidth() / ratio)) * ratio) - (int) (getMeasuredWidth() / ratio);
            if (mOffset < 0) {
                mOffset = 0;
            }
            invalidate();
        }
    }

    public boolean canZoomOut() {
        return mZoomLevel > 0;
    }

    /**
     * Undoes zoomIn's scaling using the ratio of the old level's length to the new one.
     */
    public void zoomOut() {
        if (canZoomOut()) {
            mZoomLevel--;
            float ratio = (float) mLenByZoomLevel[mZoomLevel + 1] / mLenByZoomLevel[mZoomLevel];
            mSelectionStart = (int) (mSelectionStart / ratio);
            mSelectionEnd = (int) (mSelectionEnd / ratio);
            // Reverses zoomIn's step. With ratio 2 and a 500 px view, an offset of 450 becomes
            // (450 + 250) / 2 - 250 = 100.
            mOffset = (int) ((int) (mOffset + getMeasuredWidth() / ratio) / ratio) - (int) (getMeasuredWidth() / ratio);
            if (mOffset < 0) {
                mOffset = 0;
            }
            invalidate();
        }
    }

    public int maxPos() {
        return mLenByZoomLevel[mZoomLevel];
    }

    /**
     * Rounds to the nearest frame by adding 0.5 before truncating.
     */
    public int secondsToFrames(double seconds) {
        return (int) (seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }


    /**
     * Pixels equal frames times the zoom factor. At 44100 Hz, 1152 samples per frame and factor 1,
     * one second is 38.28, so it gives 38.
     */
    public int secondsToPixels(double seconds) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (int) (z * seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }


    public double pixelsToSeconds(int pixels) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (pixels * (double) mSamplesPerFrame / (mSampleRate * z));
    }

    public int millisecsToPixels(int msecs) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (int) ((msecs * 1.0 * mSampleRate * z) / (mSamplesPerFrame * 1000.0) + 0.5);
    }


    /**
     * Inverse of millisecsToPixels with rounding. Using the same numbers, 38 px is 38 * 1152000 /
     * 44100 = 992.65, so it gives 993 ms.
     */
    public int pixelsToMillisecs(int pixels) {
        double z = mZoomFactorByZoomLevel[mZoomLevel];
        return (int) (pixels * (mSamplesPerFrame * 1000.0) / (mSampleRate * z) + 0.5);
    }

    /**
     * Start, end and offset are pixel columns at the current zoom level; no redraw is requested
     * here.
     */
    public void setParameters(int start, int end, int offset, int soundduration) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
        mSoundDuration = soundduration;
    }

    public int getStart() {
        return mSelectionStart;
    }

    public int getEnd() {
        return mSelectionEnd;
    }

    public int getOffset() {
        return mOffset;
    }


    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    /**
     * Density feeds the label text size and the label baseline in onDraw.
     */
    public void recomputeHeights(float density) {
        mDensity = density;

        mTimecodePaint.setTextSize((int) (12 * density));

        invalidate();
    }

    private void drawWaveformLine(Canvas canvas, int x, int y0, int y1, Paint paint) {
        canvas.drawLine(x, y0, x, y1, paint);
    }

    /**
     * Draws bars, selection lines and shading, ruler ticks, then time labels together with the
     * playback marker, and finally notifies the listener.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSoundFile == null) {
            return;
        }

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int start = mOffset;
        int width = mLenByZoomLevel[mZoomLevel] - start;
        int ctr = measuredHeight / 2;
        int selection_top = minHeight40;
        int selection_bottom = measuredHeight;

        if (width > measuredWidth) {
            width = measuredWidth;
        }

        // Once the visible window reaches the waveform's end, the loops below run across the full
        // view width; getGain clamps frame indexes to the last frame.
        if ((getMeasuredWidth() + mOffset) >= mLenByZoomLevel[mZoomLevel]) {
            width = getMeasuredWidth();
        }
        // Draw waveform
        for (int i = 0; i < width; i++) {
            Paint paint = selectWaveformPaint(i, start);
            drawWaveformUnPlayed(canvas, i, start, ctr + dpToPx(12), paint);
        }

        // Selection edges are drawn from 40 dp down to the bottom, with the shaded rectangle
        // between them.
        canvas.drawLine(mSelectionStart - mOffset + 0.5f, selection_top, mSelectionStart - mOffset + 0.5f, selection_bottom, mBorderLinePaint);
        canvas.drawLine(mSelectionEnd - mOffset + 0.5f, selection_top, mSelectionEnd - mOffset + 0.5f, selection_bottom, mBorderLinePaint);
        canvas.drawRect(mSelectionStart - mOffset + 0.5f, selection_top, mSelectionEnd - mOffset + 0.5f, selection_bottom, mSelectedRectangle);


        int offset_x = 0;
        int offset_y = (int) (16 * mDensity);

        // Smallest spacing in pixels allowed between labels; at zoom 0 it is picked from
        // mSoundDuration.
        int timeIntervalToDisplay = 50;
        if (getZoomLevel() == 0) {
            if (mSoundDuration > 360) {
                timeIntervalToDisplay = 10000;
            } else if (mSoundDuration >= 230) {
                timeIntervalToDisplay = 100;
            } else {
                timeIntervalToDisplay = 50;
            }
        }

        // Draw grid
        final double onePxInSecs = pixelsToSeconds(1);
        // When a pixel spans more than 1 / timeIntervalToDisplay seconds, ticks are drawn only on
        // seconds divisible by timeIntervalToDisplay / 10. For an interval of 50 that is every 5 s.
        boolean fewerTicks = onePxInSecs > 1.0 / timeIntervalToDisplay;

        double subSecondsDisplayed = onePxInSecs * mOffset;

        int last_sec = (int) (subSecondsDisplayed);
        canvas.drawRect(offset_x, 0, getMeasuredWidth(), dpToPx(1), mGridPaint);

        // Each pixel adds its duration to a running time, and a tick is drawn at the pixel where
        // the whole-second value changes.
        for (int x = 0; x < width; x++) {
            subSecondsDisplayed += onePxInSecs;
            int curr_sec = (int) (subSecondsDisplayed);
            if (curr_sec != last_sec) {
                if (!fewerTicks || curr_sec % (timeIntervalToDisplay / 10) == 0) {
                    canvas.drawLine(offset_x + x + 1, 0, offset_x + x + 1, dpToPx(3), mGridPaint);
                }
                last_sec = curr_sec;
            }
        }
        subSecondsDisplayed = onePxInSecs * mOffset;
        double seconds_2_display = 1.0;
        if (getZoomLevel() == 2) {
            seconds_2_display = 3.0;
        } else if (getZoomLevel() == 3) {
            seconds_2_display = 2.0;
        } else if (getZoomLevel() == 1) {
            seconds_2_display = 5.0;
        }
        // Labels would be too close together; spread them over the sound duration instead.
        if (seconds_2_display / onePxInSecs < timeIntervalToDisplay) {
            if (mSoundDuration > 360) {
                seconds_2_display = mSoundDuration / 8;
            } else if (mSoundDuration >= 230) {
                seconds_2_display = 30;
            } else {
                seconds_2_display = mSoundDuration / 7;
            }
            if (getZoomLevel() == 1)
                seconds_2_display = 15.0;
        }
        // Labels are drawn where the running time crosses a multiple of seconds_2_display.
        int last_label = (int) (subSecondsDisplayed / seconds_2_display);

        for (int x = 0; x < width; x++) {

            final int sec;
            // The playback marker is drawn in this loop, so it appears only for pixels within the
            // drawn width.
            drawWaveformPlayed(canvas, x, start, measuredHeight);

            subSecondsDisplayed += onePxInSecs;
            int curr_label = (int) (subSecondsDisplayed / seconds_2_display);
            sec = (int) (subSecondsDisplayed);

            if (curr_label != last_label) {
                // Formats whole seconds as minutes and zero-padded seconds; 75 s becomes 1:15.
                String t1 = "" + sec / 60;
                String t2 = "" + sec % 60;

                if ((t2.length() == 1)) {
                    t2 = "0" + t2;
                }

                String str = t1 + ":" + t2;
                float textShift = (float) (mTimecodePaint.measureText(str) * 0.4);

                // The text is shifted left by 40 percent of its width. At zoom level 0, labels in
                // the last fourteenth of the view are skipped.
                if (x + 1 < (getMeasuredWidth() - getMeasuredWidth() / 14) && (getZoomLevel() == 0))
                    canvas.drawText(str, x + 1 - textShift, offset_y, mTimecodePaint);
                else if (getZoomLevel() != 0)
                    canvas.drawText(str, x + 1 - textShift, offset_y, mTimecodePaint);

                last_label = curr_label;
            }
        }

        if (mListener != null) {
            mListener.waveformDraw();
        }
    }

    /**
     * Draws a small triangle at the bottom and a full-height line at the pixel matching
     * mPlaybackPos; -1 means no playback position.
     */
    private void drawWaveformPlayed(Canvas canvas, int x, int start, int measuredHeight) {
        if (((x + start) == mPlaybackPos) && (mPlaybackPos != -1)) {
            Path path = new Path();
            path.moveTo(x, getMeasuredHeight() - minHeight6); // Top corner
            path.lineTo(x + minHeight4, getMeasuredHeight()); // Bottom right
            path.lineTo(x - minHeight4, getMeasuredHeight()); // Bottom left
            path.close();

            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.editor_play_back_line_paint_color));
            canvas.drawPath(path, paint);

            drawWaveformLine(canvas, x, 0, measuredHeight, mPlaybackLinePaint);
        }
    }


    /**
     * Reads this pixel's height and adds it to the running average; a bar is drawn only on pixels
     * whose absolute column is a multiple of mPixelsPerBar.
     */
    private void drawWaveformUnPlayed(Canvas canvas, int i, int start, int ctr, Paint paint) {
        float zoomFactor = mZoomFactorByZoomLevel[mZoomLevel];
        int measuredHeight = getMeasuredHeight();
        int pixelHeight = (int) ((getScaledHeight(zoomFactor, (start + i)) * measuredHeight / 2));
        // mHeightSum and mZeroCount are fields, so they carry over between calls and between
        // draws. They reset only when a bar is drawn.
        mHeightSum = mHeightSum + pixelHeight;
        if (pixelHeight == 0) {
            // mZeroCount is capped at mPixelsPerBar - 1, which keeps the divisor below at 1 or
            // more even when every pixel in the group is zero.
            mZeroCount = (mZeroCount < mPixelsPerBar - 1) ? mZeroCount + 1 : mZeroCount;
        }
        // Draw one averaged line every mPixelsPerBar pixels, ignoring zero heights
        if (((start + i) % mPixelsPerBar) == 0) {
            // Averages the heights gathered since the last bar. Zero heights are left out of the
            // divisor. With mPixelsPerBar 3 and heights 0, 10, 20, mZeroCount is 1, so value = 30
            // / 2 = 15.
            int value = mHeightSum / (mPixelsPerBar - (mZeroCount));
            mHeightSum = 0;
            mZeroCount = 0;

            // Bars up to 19 dp tall span ctr plus or minus value. Taller ones lose 40 dp at each
            // end: with a density of 1, a value of 50 gives ctr - 10 to ctr + 11.
            int y0 = value <= minHeight19 ? ctr - value : ctr - value + minHeight40;
            int y1 = value <= minHeight19 ? ctr + 1 + value : ctr + 1 + value - minHeight40;

            drawWaveformLine(canvas, i, y0, y1, paint);
        }
    }

    /**
     * Absolute columns from mSelectionStart up to, but not including, mSelectionEnd get the
     * selected paint.
     */
    private Paint selectWaveformPaint(int i, int start) {
        Paint paint;
        if ((i + start) >= mSelectionStart && (i + start) < mSelectionEnd) {
            paint = mSelectedLinePaint;
        } else {
            paint = mUnselectedLinePaint;
        }
        return paint;
    }

    /**
     * Smooths a frame's gain by averaging it with its neighbours. x is clamped to the last frame,
     * and the first and last frames average two values.
     */
    private float getGain(int x, int width, int[] heights) {

        int offset = Math.min(x, width - 1);
        if (width < 2) {
            return heights[offset];
        } else {
            if (offset == 0) {
                // Average at offset and offset + 1
                return (heights[0] / 2.0f) + (heights[1] / 2.0f);
            } else if (offset == width - 1) {
                return (heights[width - 2] / 2.0f) + (heights[width - 1] / 2.0f);
            } else if (offset < 0) {
                return 0;
            } else {
                // Average at offset -1, offset and offset +1
                return (heights[offset - 1] / 3.0f) + (heights[offset] / 3.0f) + (heights[offset + 1] / 3.0f);
            }
        }
    }

    /**
     * Maps a smoothed gain into 0 to 1 by scaling, subtracting minGain and dividing by range, then
     * clamping.
     */
    private float getHeight(int x, int width, int[] heights, float scale, float minGain, float range) {
        float value = (getGain(x, width, heights) * scale - minGain) / range;
        if (value < 0.0)
            value = 0.0f;

        if (value > 1.0)
            value = 1.0f;
        return value;
    }

    /**
     * Finds the largest smoothed gain, scales gains to fit 0 to 255, and uses a histogram to set
     * minGain and the top of the range. It then builds the zoom tables and picks a starting level.
     */
    private void computeDoublesForAllZoomLevels() {
        int numFrames = mSoundFile.getNumFrames();
        int[] frameGains = mSoundFile.getFrameGains();
        // find the maximum gain
        float maxGain = 1.0f;
        for (int i = 0; i < numFrames; i++) {
            float gain = getGain(i, numFrames, frameGains);
            if (gain > maxGain) {
                maxGain = gain;
            }
        }
        // Gains above 255 are scaled down so that the largest maps to 255; smaller maxima are left
        // unscaled.
        scaleFactor = 1.0f;
        if (maxGain > 255.0) {
            scaleFactor = 255 / maxGain;
        }
        //  Re-calibrate the min to be 5%

        int[] histogram = new int[256];
        float max = 0;
        for (int i = 0; i < numFrames; i++) {
            int gain = (int) (getGain(i, numFrames, frameGains) * scaleFactor);
            if (gain < 0)
                gain = 0;
            if (gain > 255)
                gain = 255;
            if (gain > max)
                max = gain;
            histogram[gain]++;
        }
        minGain = 0;
        int sum = 0;
        // Raises minGain until at least one twentieth of the frames lie at or below it.
        while (minGain < 255 && sum < numFrames / 20) {
            sum += histogram[(int) minGain];
            minGain++;
        }
        // Re-calibrate the max to be 99% (some streams have outliers even after smoothing)
        sum = 0;
        // Lowers max until one hundredth of the frames lie above it, stopping at 2.
        while (max > 2 && sum < numFrames / 100) {
            sum += histogram[(int) max];
            max--;
        }
        range = max - minGain;
        mNumZoomLevels = 6;
        mLenByZoomLevel = new int[mNumZoomLevels];
        mZoomFactorByZoomLevel = new float[7];
        // When the frames outnumber the view's pixels, level 0 squeezes the whole sound into the
        // view width and levels 1 to 5 use factors 1 to 5. Otherwise the factors run from 1 to 6.
        if ((float) getMeasuredWidth() / numFrames < 1.0f) {
            mLenByZoomLevel[0] = Math.round(numFrames * ((float) getMeasuredWidth() / numFrames));

            mZoomFactorByZoomLevel[0] = (float) getMeasuredWidth() / numFrames;
            mLenByZoomLevel[1] = numFrames;
            mZoomFactorByZoomLevel[1] = 1.0f;
            mLenByZoomLevel[2] = numFrames * 2;
            mZoomFactorByZoomLevel[2] = 2.0f;
            mLenByZoomLevel[3] = numFrames * 3;
            mZoomFactorByZoomLevel[3] = 3.0f;
            mLenByZoomLevel[4] = numFrames * 4;
            mZoomFactorByZoomLevel[4] = 4.0f;
            mLenByZoomLevel[5] = numFrames * 5;
            mZoomFactorByZoomLevel[5] = 5.0f;
            mZoomLevel = 0;

        } else {
            mLenByZoomLevel[0] = numFrames;
            mZoomFactorByZoomLevel[0] = 1.0f;
            mLenByZoomLevel[1] = numFrames * 2;
            mZoomFactorByZoomLevel[1] = 2.0f;
            mLenByZoomLevel[2] = numFrames * 3;
            mZoomFactorByZoomLevel[2] = 3.0f;
            mLenByZoomLevel[3] = numFrames * 4;
            mZoomFactorByZoomLevel[3] = 4.0f;
            mLenByZoomLevel[4] = numFrames * 5;
            mZoomFactorByZoomLevel[4] = 5.0f;
            mLenByZoomLevel[5] = numFrames * 6;
            mZoomFactorByZoomLevel[5] = 6.0f;
            mZoomLevel = 0;
            // Each pass tests the level set by the previous pass. With 100 frames and a 350 px
            // view, lengths 100, 200 and 300 pass, and the loop stops at level 3 (400 px).
            for (int i = 0; i < 5; i++) {
                if (mLenByZoomLevel[mZoomLevel] - getMeasuredWidth() <= 0) {
                    mZoomLevel = i;
                } else {
                    break;
                }
            }
        }

        mInitialized = true;
    }

    // ZoomedIn Height Calculation.
    private float getZoomedInHeight(float zoomFactor, int x) {
        // The factor is truncated to whole pixels per frame. At 2, pixel 2 averages frames 0 and
        // 1, pixel 3 is frame 1 and pixel 4 averages frames 1 and 2.
        int zoomsize = (int) zoomFactor;

        if (x == 0)
            return (0.5f * getHeight(0, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range));
        else if (x == 1) {
            return (1.0f * getHeight(0, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range));
        } else if (x % zoomsize == 0) {
            int frame = x / zoomsize;
            return 0.5f * (getHeight(frame - 1, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range) + getHeight(frame, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range));
        } else if ((x - 1) % zoomsize == 0) {
            int frame = (x - 1) / zoomsize;
            return getHeight(frame, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range);
        } else {
            // Pixels between frames are drawn as zero height.
            return 0;
        }
    }


    /**
     * Pixel x covers frame x / zoomFactor, truncated, and is averaged with the next frame; getGain
     * clamps that next frame at the end.
     */
    private float getZoomedOutHeight(float zoomFactor, int x) {
        int frame = (int) (x / zoomFactor);
        return (0.5f * (getHeight(frame, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range) + getHeight((frame + 1), mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range)));
    }

    private float getNormalHeight(int x) {

        return getHeight(x, mSoundFile.getNumFrames(), mSoundFile.getFrameGains(), scaleFactor, minGain, range);

    }

    /**
     * Picks the height method by comparing the factor with exactly 1.0f.
     */
    private float getScaledHeight(float zoomFactor, int x) {

        if (zoomFactor == 1.0f)
            return getNormalHeight(x);
        else if (zoomFactor < 1.0f)
            return getZoomedOutHeight(zoomFactor, x);
        else
            return getZoomedInHeight(zoomFactor, x);
    }

    /**
     * Current level's waveform length in pixels, or 0 before a sound file is set.
     */
    public int getcurrentmLevel() {
        return mLenByZoomLevel != null ? mLenByZoomLevel[mZoomLevel] : 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computePixelsPerBar();
    }

    /**
     * Bar spacing is 2 dp of line width plus 1 dp of gap. At a density of 1 that is 3 px, and at 2
     * it is 6 px.
     */
    private void computePixelsPerBar() {
        mPixelsPerBar = dpToPx(2) + dpToPx(1);
    }

    /**
     * Milliseconds from the monotonic nanosecond clock; only differences between calls are
     * meaningful.
     */
    public long getCurrentTime() {
        return System.nanoTime() / 1000000;
    }

    private int dpToPx(int i) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, context.getResources().getDisplayMetrics());
    }

}
