package com.pelnevik.alturario;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {

    @Test
    public void classicScreenShowsPolledLevelAndButtonsOpenTheirScreens() throws Exception {
        server.addReading("GII1", 173, 18.4, 77, 6);
        long time = server.readings("GII1").get(server.readings("GII1").size() - 1).time();
        // As on every device since API 14 (the shadow's default is false).
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        waitFor(() -> text(a, R.id.alturaView).equals("173 cm"));
        assertEquals("18,4 C", text(a, R.id.tempView));
        assertEquals("77 %", text(a, R.id.humView));
        assertEquals("Actualizado " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(time * 1000)), text(a, R.id.infoView));
        assertEquals("Crecida moderada por sudestada", text(a, R.id.msgView));
        assertEquals(R.drawable.arrowup, shadowOf(((ImageView) a.findViewById(R.id.corrienteImageView)).getDrawable()).getCreatedFromResId());

        int[] buttons = {R.id.buttonConfig, R.id.buttonPhoto, R.id.buttonChart, R.id.buttonShare, R.id.buttonWind,
                R.id.buttonInfo, R.id.buttonProno};
        String[] opened = {LevelActivity.class.getName(), PremiumActivity.class.getName(), ChartActivity.class.getName(),
                Intent.ACTION_CHOOSER, WindActivity.class.getName(), InfoActivity.class.getName(), PronoActivity.class.getName()};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(opened[i], next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
    }
}
