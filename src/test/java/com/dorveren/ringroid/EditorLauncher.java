/*
 * Runs the editor on a chosen file inside a Robolectric test and lets its posted setup and
 * proposal finish. It then saves the window as a PNG and prints the proposed selection, the zoom
 * level and whether the activity finished. Nothing is asserted; the output is for a person to
 * inspect.
 */
package com.dorveren.ringroid;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its host: opens the editor on the file given by -Dsound, as
 * a user opening it would, writes the window to target/editor.png and prints what it shows.
 * Run it with: mvn -q test -Dtest=EditorLauncher -Dsound=path/to/sound.wav
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorLauncher {
    @Test
    public void open() throws IOException {
        File sound = new File(System.getProperty("sound", "")).getAbsoluteFile();
        // Registering fails for anything CheapSoundFile cannot parse; the activity is still opened
        // so that its refusal shows.
        try {
            Wav.registerForPlayback(sound);
        } catch (IOException e) {
            // Not a sound: the editor refuses it below.
        }
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(sound))).setup().get();
        // One second of looper time covers the posted view setup and the delayed proposal.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        WaveformView view = activity.findViewById(R.id.waveform);
        // The view is null when the activity refused the file and never set its layout.
        if (view != null) {
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            // Native graphics mode makes this draw real pixels into the bitmap.
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/editor.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.printf("selection %.2f s to %.2f s, zoom level %d%n",
                    view.pixelsToSeconds(view.getStart()), view.pixelsToSeconds(view.getEnd()), view.getZoomLevel());
        }
        System.out.println("finishing " + activity.isFinishing());
    }
}
