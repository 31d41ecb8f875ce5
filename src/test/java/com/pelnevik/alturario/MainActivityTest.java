/*
 * Robolectric tests of the classic MainActivity screen against the server. They check a polled
 * reading in the level, temperature, humidity and update views, and the screens opened by seven
 * buttons. They also check that the camera permission path leaves polling running, that share
 * replaces the poll Timer and destroy cancels it along with the three handlers, and that a poll
 * that fetches nothing leaves the stored level alone. Before each start, the background-data
 * setting is put on the ConnectivityManager shadow.
 */
package com.pelnevik.alturario;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {

    @Test
    public void classicScreenShowsPolledLevelAndButtonsOpenTheirScreens() throws Exception {
        server.addReading("GII1", 173, 18.4, 77, 6);
        // The reading just added is the newest one, and its epoch-second time gives the expected
        // update text.
        long time = server.readings("GII1").get(server.readings("GII1").size() - 1).time();
        // As on every device since API 14 (the shadow's default is false).
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        waitFor(() -> text(a, R.id.alturaView).equals("173 cm"));
        // The temperature is expected with a decimal comma, "18,4 C".
        assertEquals("18,4 C", text(a, R.id.tempView));
        assertEquals("77 %", text(a, R.id.humView));
        // The time is in seconds, multiplied by 1000 for Date and formatted in the default time
        // zone.
        assertEquals("Actualizado " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(time * 1000)), text(a, R.id.infoView));
        assertEquals("Crecida moderada por sudestada", text(a, R.id.msgView));
        assertEquals(R.drawable.arrowup, shadowOf(((ImageView) a.findViewById(R.id.corrienteImageView)).getDrawable()).getCreatedFromResId());

        int[] buttons = {R.id.buttonConfig, R.id.buttonPhoto, R.id.buttonChart, R.id.buttonShare, R.id.buttonWind,
                R.id.buttonInfo, R.id.buttonProno};
        String[] opened = {LevelActivity.class.getName(), PremiumActivity.class.getName(), ChartActivity.class.getName(),
                Intent.ACTION_CHOOSER, WindActivity.class.getName(), InfoActivity.class.getName(), PronoActivity.class.getName()};
        // buttons[i] pairs with opened[i]; share fires a chooser, which has no component, so its
        // action is compared instead of a class name.
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(opened[i], next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
    }

    /**
     * With backgroundData false, the poll fetches nothing, as the last test relies on.
     */
    private static ActivityController<MainActivity> start(boolean backgroundData) {
        Context app = RuntimeEnvironment.getApplication();  // background data is on on every device since API 14
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(backgroundData);
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
    }

    @Test
    public void photoWithoutCameraPermissionAsksForCameraAndPollingGoesOn() throws Exception {
        // With premium set before start, the photo button takes the camera path instead of opening
        // PremiumActivity as in the first test.
        MainActivity.setPremium(RuntimeEnvironment.getApplication(), Estacion.Dique);
        MainActivity a = start(true).get();
        waitFor(() -> text(a, R.id.infoView).startsWith("Actualizado"));
        // With a rationale due, the photo click shows permisosView; its child 1 makes the request.
        // The asserted permission and request code are joined into one string.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        a.findViewById(R.id.buttonPhoto).performClick();
        server.addReading("GII1", 181, 20, 60, 1);
        // A new reading still shows while the rationale is on screen, so polling goes on.
        waitFor(() -> text(a, R.id.alturaView).equals("181 cm"));
        ((ViewGroup) a.findViewById(R.id.permisosView)).getChildAt(1).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA + MainActivity.MY_PERMISSIONS_REQUEST_CAMERA, asked.requestedPermissions[0] + asked.requestCode);

        // Without a rationale, the click asks directly; a denied result must not stop the next
        // reading from showing.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        a.findViewById(R.id.buttonPhoto).performClick();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        server.addReading("GII1", 189, 20, 60, 1);
        waitFor(() -> text(a, R.id.alturaView).equals("189 cm"));
    }

    @Test
    public void shareReplacesThePollTimerAndCloseEndsPolling() throws Exception {
        ActivityController<MainActivity> c = start(true);
        MainActivity a = c.get();
        waitFor(() -> text(a, R.id.infoView).startsWith("Actualizado"));
        // The current timer is kept; after share's chooser returns RESULT_OK, this timer must be
        // cancelled, and a.timer then holds its replacement.
        Timer first = a.timer;
        a.findViewById(R.id.buttonShare).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(cancelled(first));
        // After destroy, the replacement timer is cancelled too and no fish, plant or bag
        // callbacks are still queued.
        c.pause().stop().destroy();
        assertTrue(cancelled(a.timer));
        assertFalse(a.handlerFish.hasCallbacks(a.runnableFish) || a.handlerPlant.hasCallbacks(a.runnablePlant)
                || a.handlerBag.hasCallbacks(a.runnableBag));
    }

    @Test
    public void pollThatFetchesNothingKeepsTheStoredLevel() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, 0);
        // 165 is stored first; with background data off, the screen shows "Sin datos" and PREF_KEY
        // must still hold 165.
        prefs.edit().putInt(MainActivity.PREF_KEY, 165).commit();
        MainActivity a = start(false).get();  // fetches nothing, as when the network drops
        waitFor(() -> text(a, R.id.infoView).equals("Sin datos"));
        assertEquals(165, prefs.getInt(MainActivity.PREF_KEY, 0));
    }
}
