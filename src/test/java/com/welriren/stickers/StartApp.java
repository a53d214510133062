/*
 * Runs the app without a device under Robolectric, with native graphics on a fixed phone-sized
 * screen. It points the app at a local catalog, starts MainActivity and waits for the pack list to
 * have rows. It then keeps the main looper turning for about two seconds so images and late layout
 * can finish. Finally it prints the window's texts and saves the window as a PNG.
 */
package com.welriren.stickers;

import static com.welriren.stickers.TestSupport.texts;
import static com.welriren.stickers.TestSupport.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welriren.stickers.external.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import catalog.CatalogServer;

/**
 * The start command (README): the stand-in catalog server, then MainActivity as the launcher starts
 * it; prints the texts on screen and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        CatalogServer server = TestSupport.startCatalog();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView packList = activity.findViewById(R.id.pack_list);
        waitFor(() -> packList.getAdapter().getItemCount() > 0);
        View window = activity.getWindow().getDecorView();
        // waitFor(() -> true) idles the main looper once and returns at once, so this loop turns
        // the looper about every 50 ms for two seconds.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            waitFor(() -> true);
            Thread.sleep(50);
        }
        System.out.println("Texts on screen: " + texts(window));
        // The bitmap takes the decor view's laid-out size. The native graphics mode set on the
        // class is what gives the canvas real pixels.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as target/screen.png");
        server.stop();
    }
}
