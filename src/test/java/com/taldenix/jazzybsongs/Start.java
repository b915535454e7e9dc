/*
 * Launches the app in a fixed 360 by 640 dp phone configuration with native graphics, draws its
 * window into a bitmap saved as a PNG, and prints the titles of the rows it shows; it makes no
 * assertions.
 */
package com.taldenix.jazzybsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The app's start: launches it under Robolectric at phone size, saves target/start.png, prints the list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch();
        View decor = host.controller.get().getWindow().getDecorView();
        // Launch has already laid out the decor view, so its size sets the bitmap: at xxhdpi,
        // three pixels per dp, that is 1080 by 1920.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Audio264128 shows:");
        for (String title : host.rowTitles()) {
            System.out.println("  " + title);
        }
        host.close();
    }
}
