package com.pelnevik.alturario;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric hosts the app against the stand-in server. The Application and the
 * main screen start; once the first poll has shown both stations, it prints what the screen shows and
 * writes a PNG of it to target/start/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StandInTest {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // pages and their fragments exist before the wait below.
        TabStationActivity activity = Robolectric.buildActivity(TabStationActivity.class).setup().get();
        // Waits for the first poll to store both stations; until then the views still hold their
        // layout text.
        waitFor(() -> AlturaManager.INSTANCE.getAlturas().containsKey("GII1")
                && AlturaManager.INSTANCE.getAlturas().containsKey("AVE1"));
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // Each page hosts its StationFragment as a child under R.id.fragment; the cast assumes
            // every top-level fragment is such a page.
            StationFragment station = (StationFragment) page.getChildFragmentManager().findFragmentById(R.id.fragment);
            AlturaView view = station.mAlturaRioView;
            System.out.println(station.getSensorName() + " (" + view.mUbicacionView.getText() + "): level "
                    + view.mAlturaView.getText() + " cm, temperature " + view.mTemperaturaView.getText()
                    + ", humidity " + view.mHumedadView.getText() + ", " + view.mInfoView.getText());
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on setup() having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/main-screen.png");
        // Creates target/start on the first run; on later runs it returns false because the
        // directory already exists.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
