/*
 * Robolectric test of LevelActivity's alarm setup. After buying, the screen opens from the Dique
 * station's config button. Synthetic touches drag the rojaView, amarillaView and blancaView
 * arrows, and the test checks the labels, the stored preferences, AlturaManager and the posts to
 * notifica.php. A later create of the main screen must read the same alarms back.
 */
package com.pelnevik.alturario;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LevelTest extends ScreenTest {


    /**
     * The touch lands 2 px inside the arrow's top, then makes one move by dy and lifts there; a
     * positive dy drags down the screen.
     */
    static void drag(View arrow, float dy) {
        float y = arrow.getY() + 2;
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, y, 0));
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2, y + dy, 0));
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 2, y + dy, 0));
    }

    /**
     * Turns a label such as "173 cm" into 173.
     */
    static int cm(TextView label) {
        return Integer.parseInt(label.getText().toString().replace(" cm", ""));
    }

    /**
     * True if any notifica.php post under the current user id carried exactly these a and l
     * strings.
     */
    static boolean posted(String a, String l) {
        return server.posts(AlturaRioApplication.uniqueUserId).stream().anyMatch(p -> p.path().equals("/rio/notifica.php")
                && a.equals(p.fields().get("a")) && l.equals(p.fields().get("l")));
    }

    @Test
    public void levelSetupDragsArrowsStoresAndPostsAlarms() throws Exception {
        ActivityController<TabStationActivity> main = mainScreen();
        TabStationActivity tabs = main.get();
        buy(DIQUE, "d", true);
        DiqueStationFragment station = child(tabs, 0, R.id.fragment);
        station.mAlturaRioView.mConfigButton.performClick();
        ActivityController<LevelActivity> controller = Robolectric.buildActivity(LevelActivity.class, shadowOf(tabs).getNextStartedActivity()).setup();
        // Pending main-looper work runs and the window gets focus before arrow positions are read
        // or dragged.
        idle();
        controller.windowFocusChanged(true);
        LevelActivity level = controller.get();
        assertNull(level.getSupportFragmentManager().findFragmentByTag("prebuy"));
        TextView high = level.findViewById(R.id.textAlturaRoja), low = level.findViewById(R.id.textAlturaAmarilla);

        level.findViewById(R.id.buttonResetAlarmas).performClick();
        // Reset posts -1000 as both the high and the low alarm.
        waitFor(() -> posted("-1000", "-1000"));

        int highBefore = cm(high), lowBefore = cm(low);
        // Screen Y grows downward while the level grows upward, so dragging rojaView down 80 px
        // lowers the high label and dragging amarillaView up 40 px raises the low one.
        drag(level.findViewById(R.id.rojaView), 80);
        assertTrue(cm(high) < highBefore);
        drag(level.findViewById(R.id.amarillaView), -40);
        assertTrue(cm(low) > lowBefore);
        String highText = high.getText().toString();
        drag(level.findViewById(R.id.blancaView), 30);      // moving the river's zero shifts both labels
        assertNotEquals(highText, high.getText().toString());
        level.findViewById(R.id.buttonZero).performClick();  // and the zero button takes the offset back
        assertEquals(highText, high.getText().toString());

        // OK finishes with RESULT_OK; both levels are then expected as ints, rojaView's Y as a
        // float, the AlturaManager values and a post carrying them.
        level.findViewById(R.id.okButton).performClick();
        assertTrue(level.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(level).getResultCode());
        SharedPreferences prefs = level.getSharedPreferences("ALTURARIO", 0);
        assertEquals(cm(high), prefs.getInt("AlarmaAltura.i", 0));
        assertEquals(cm(low), prefs.getInt("LowAlarmaAltura.i", 0));
        assertEquals(level.findViewById(R.id.rojaView).getY(), prefs.getFloat("AlarmaYAltura.f", 0), 0);
        assertEquals(cm(high), AlturaManager.INSTANCE.getAlertAltura());
        assertEquals(cm(low), AlturaManager.INSTANCE.getAlertLowAltura());
        waitFor(() -> posted("" + cm(high), "" + cm(low)));
        main.pause().stop();

        Robolectric.buildActivity(TabStationActivity.class).create();  // started again, it reads the alarms back
        assertEquals(cm(high), AlturaManager.INSTANCE.getAlertAltura());
        assertEquals(cm(low), AlturaManager.INSTANCE.getAlertLowAltura());
    }
}
