/*
 * Renders the main screen as it looks after start, using native graphics, and saves it as a PNG
 * image.
 */
package com.obveno.opdarkmodetoggler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start command: Robolectric, the host, draws the resumed main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        View screen = Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView();
        // Sized after the decor view, which has its dimensions once setupActivity has run layout.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; PNG is lossless, so the quality argument
        // has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/main-screen.png"));
    }
}
