/*
 * Checks the photo screen from start to finish. The main screen must first show the newest level
 * that the test server holds for GII1. The photo button then leads to the premium screen, and to
 * the photo screen only once a purchase is made and the camera permission is granted. On that
 * screen the test checks the overlay texts, capture, the contrast cycle and sharing. A second test
 * swaps the camera for one that fails to open, and checks that the shutter then does nothing.
 */
package com.pelnevik.alturario;

import alturario.standin.StandInServer.Reading;
import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.File;
import java.util.Comparator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends ScreenTest {


    /**
     * Reads the text colour that the contrast button sets on a TextView, so the cycle can be
     * checked without knowing how the screen stores its state.
     */
    static int color(PhotoActivity photo, int id) {
        return ((TextView) photo.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void photoShowsLevelOverPreviewShootsAndShares() throws Exception {
        ActivityController<TabStationActivity> main = mainScreen();
        TabStationActivity tabs = main.get();
        // Picks the newest reading by time, not the last one listed. The wait then holds until the
        // shared AlturaManager map carries that exact level, so the texts compared later come from
        // the same data.
        Reading newest = server.readings("GII1").stream().max(Comparator.comparingLong(Reading::time)).get();
        waitFor(() -> AlturaManager.INSTANCE.getAlturas().get("GII1") != null
                && AlturaManager.INSTANCE.getAlturas().get("GII1").getAltura() == newest.level());
        tabs.findViewById(R.id.buttonPhoto).performClick();
        // With no purchase yet, the photo button is expected to send the user to the premium
        // screen instead.
        assertEquals(PremiumActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        // An auto-renewing Dique purchase, plus the CAMERA permission granted on the application's
        // shadow, are both in place before the second click. Only then is the photo screen
        // expected to open.
        buy(DIQUE, "d", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tabs.findViewById(R.id.buttonPhoto).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent the main screen started, so it gets the same
        // extras. The idle call lets the first layout settle before any text is read.
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        idle();
        AlturaData data = AlturaManager.INSTANCE.getAlturas().get("GII1");
        assertEquals(data.alturaText(), text(photo, R.id.alturaTextView));
        assertEquals("Temperatura: " + data.temperaturaText() + " Humedad: " + data.humedadText(), text(photo, R.id.tempTextView));
        // The first child of the camera frame must be the live preview, which shows the camera was
        // opened.
        assertTrue(((FrameLayout) photo.findViewById(R.id.cameraFrame)).getChildAt(0) instanceof CameraPreview);

        photo.findViewById(R.id.captureButton).performClick();
        assertEquals(View.VISIBLE, photo.findViewById(R.id.captureImageView).getVisibility());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.shareButton).getVisibility());

        // Each press moves the overlay colours one step. The presses set them to black/white, then
        // black/black, then white/black, then white/white (level text/temperature text). Each
        // assertion checks only the text that changed at that press.
        photo.findViewById(R.id.contrastButton).performClick();
        assertEquals(Color.BLACK, color(photo, R.id.alturaTextView));
        assertEquals(Color.WHITE, color(photo, R.id.tempTextView));
        photo.findViewById(R.id.contrastButton).performClick();
        assertEquals(Color.BLACK, color(photo, R.id.tempTextView));
        photo.findViewById(R.id.contrastButton).performClick();
        assertEquals(Color.WHITE, color(photo, R.id.alturaTextView));
        photo.findViewById(R.id.contrastButton).performClick();
        assertEquals(Color.WHITE, color(photo, R.id.tempTextView));

        photo.findViewById(R.id.shareButton).performClick();
        // The started intent carries the real send intent under EXTRA_INTENT, the way a chooser
        // does, so that inner intent is unwrapped before its action and type are checked.
        Intent send = shadowOf(photo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(photo.getString(R.string.file_provider_authority), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // The JPEG that was shared must exist in the app's external files directory and must not
        // be empty.
        assertTrue(new File(photo.getExternalFilesDir(null), "foto-alturadelriokk.jpg").length() > 0);
        main.pause().stop();
    }

    @Implements(Camera.class)
    public static class CameraInUse {
        @Implementation
        protected static Camera open() { throw new RuntimeException("in use"); }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void shutterWithTheCameraInUseDoesNothing() {
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
                PhotoActivity.getIntent(RuntimeEnvironment.getApplication(), "150 cm", "")).setup().get();
        photo.findViewById(R.id.captureButton).performClick();
        // With no camera the capture click is expected to leave the captured-image view invisible,
        // not to crash.
        assertEquals(View.INVISIBLE, photo.findViewById(R.id.captureImageView).getVisibility());
    }
}
