/*
 * Checks the forecast screen with a Dique premium set. It must show its port cards in a fixed
 * order, with the alarm view in second place, and draw a two-series chart. It must then set and
 * clear the height alarm on the server and in preferences, and recover when the post fails. A
 * second test calls the screen's helpers directly: it checks the alarm query string, the chart's
 * data merge and time range, and how a card parses heights and direction arrows.
 */
package com.pelnevik.alturario;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.github.mikephil.charting.data.Entry;
import com.pelnevik.alturario.activity.TideTableActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PronoActivityTest extends StandInTest {

    @Test
    public void forecastShowsPortsAndChartAndSetsThenClearsTheAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uid = AlturaRioApplication.uniqueUserId;
        MainActivity.setPremium(app, Estacion.Dique);
        Intent intent = PronoActivity.getIntent(app);
        PronoActivity prono = Robolectric.buildActivity(PronoActivity.class, intent).setup().get();
        // The cards load in the background, so the test waits for all four children: three port
        // cards plus the alarm view.
        waitFor(() -> prono.mCardLayout.getChildCount() == 4);
        assertEquals("SAN FERNANDO", city(prono, 0));
        assertSame(prono.mAlarmView, prono.mCardLayout.getChildAt(1));
        assertEquals("BUENOS AIRES", city(prono, 2));
        PronoCardView laPlata = (PronoCardView) prono.mCardLayout.getChildAt(3);
        assertEquals("LA PLATA", laPlata.mCity.getText().toString());
        // The La Plata card's first row shows the tide kind and the height turned into
        // centimetres.
        assertEquals("BAJAMAR", laPlata.textMarea[0].getText().toString());
        assertEquals("36 cm", laPlata.textAltura[0].getText().toString());
        assertEquals(2, prono.chartsf.getData().getDataSets().size());
        // The first data set plots every point of the San Fernando forecast. The second data set
        // is not counted here.
        assertEquals(prono.pronoSf.size(), prono.chartsf.getData().getDataSets().get(0).getEntryCount());

        ((RadioGroup) prono.mAlarmView.findViewById(R.id.radioGroup)).check(R.id.radioButton250);
        // Picking the 250 cm radio and pressing the button must record 250 for this user on the
        // server. It must also show a dialog with the confirmation text followed by " 250 cm".
        prono.mAlarmView.findViewById(R.id.buttonGetAlarm).performClick();
        waitFor(() -> dialogText() != null);
        assertEquals(app.getString(R.string.alertshntext) + " 250 cm", dialogText());
        assertEquals(Integer.valueOf(250), server.alarm(uid));

        // The height is kept: the screen made again checks it, and "No" clears it.
        PronoActivity again = Robolectric.buildActivity(PronoActivity.class, intent).setup().get();
        // A new screen built from the same intent must pre-check the stored height's radio button
        // before any data loads.
        assertEquals(R.id.radioButton250, ((RadioGroup) again.mAlarmView.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        waitFor(() -> again.mCardLayout.getChildCount() == 4);
        // The dialog from the first screen is still the latest one, so it is cleared. Otherwise
        // dialogText would return the old message at once.
        ShadowDialog.reset();
        again.mAlarmView.findViewById(R.id.buttonNo).performClick();
        waitFor(() -> dialogText() != null);
        assertEquals(app.getString(R.string.alertnomore), dialogText());
        assertNull(server.alarm(uid));
        // After "No" the stored height is 0, not absent. The -1 default is there to tell those two
        // cases apart.
        assertEquals(0, PrefUtil.Companion.getInt(app, "ShnAlarma", -1));

        again.findViewById(R.id.buttonTideTable).performClick();
        assertEquals(TideTableActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // A post that fails gives the button back and keeps the stored height.
        server.stop();
        try {
            ((RadioGroup) again.mAlarmView.findViewById(R.id.radioGroup)).check(R.id.radioButton250);
            Button button = again.mAlarmView.findViewById(R.id.buttonGetAlarm);
            button.performClick();
            // On failure the button text must go back to its "get alarm" label and the progress
            // bar must hide. The stored height must stay 0, because the failed 250 must not be
            // saved.
            waitFor(() -> app.getString(R.string.getalarmnotif).contentEquals(button.getText()));
            assertEquals(View.INVISIBLE, again.mProgresBar.getVisibility());
            assertEquals(0, PrefUtil.Companion.getInt(app, "ShnAlarma", -1));
        } finally {
            startServer();
        }
    }

    @Test
    public void alarmParamsChartRangeAndCardHeights() {
        // The arguments go in the order uid, height, rid, token. A null rid drops the rid pair
        // entirely, while a null token is written as the word "null".
        assertEquals("uid=u&alt=250&f=1&token=t&rid=r", PronoActivity.getParamURL("u", 250, "r", "t"));
        assertEquals("uid=u&alt=0&f=1&token=null", PronoActivity.getParamURL("u", 0, null, null));

        PronoActivity prono = new PronoActivity();
        List<Entry> values = new ArrayList<>(), tides = new ArrayList<>();
        // The forecast points (1000, 5000) and the table points (800, 4000) are merged. The
        // returned range runs from the earliest time of either list, 800, to the latest, 5000. The
        // forecast heights fill values, so entry 1 carries 150, and the two table points go into
        // tides.
        DosLong range = prono.makeDobleEntry(values, tides, points(1000, 100, 5000, 150), points(800, 90, 4000, 120));
        assertEquals(800, range.min);
        assertEquals(5000, range.max);
        assertEquals(150f, values.get(1).getY(), 0f);
        assertEquals(2, tides.size());
        values.clear();
        range = prono.makeDobleEntry(values, new ArrayList<>(), points(), points(800, 90, 4000, 120));
        assertEquals(800, range.min);
        assertEquals(4000, range.max);
        assertEquals(1, values.size());   // the first table point stands in for the forecast
        assertEquals(90f, values.get(0).getY(), 0f);
        // A null forecast gives a range with max 0, and so does an empty forecast with an empty
        // table. The chart then has no time span.
        range = prono.makeDobleEntry(values, tides, null, points(800, 90));
        assertEquals(0, range.max);
        range = prono.makeDobleEntry(values, tides, points(), points());
        assertEquals(0, range.max);

        PronoCardView card = new PronoCardView(RuntimeEnvironment.getApplication());
        // Heights come in metres with either a comma or a dot, so "1,25" becomes 125 cm and "0.57"
        // becomes 57 cm. Text that is not a number, such as "n/d", becomes 0 cm.
        card.setData("X", new Marea[]{new Marea("PLEAMAR", "03:12", "1,25"), new Marea("BAJAMAR", "09:30", "0.57"),
                new Marea("PLEAMAR", "15:50", "n/d")});
        assertEquals("125 cm", card.textAltura[0].getText().toString());
        assertEquals("57 cm", card.textAltura[1].getText().toString());
        assertEquals("0 cm", card.textAltura[2].getText().toString());
        assertEquals(card.getContext().getString(R.string.falongarrowdown), card.textArrow[1].getText().toString());
        // A low-tide row shows the down arrow and a high-tide row shows the up arrow, and the
        // first row's arrow is visible too.
        assertEquals(card.getContext().getString(R.string.falongarrowup), card.textArrow[2].getText().toString());
        assertEquals(View.VISIBLE, card.textArrow[0].getVisibility());
        card = new PronoCardView(RuntimeEnvironment.getApplication());
        card.setData("X", new Marea[]{new Marea("PLEAMAR", "03:12", "1,25"), new Marea("BAJAMAR", "09:30", "0.57")});
        // With only two tides the third row's views are taken out of the layout, not just hidden.
        assertNull(card.textMarea[2].getParent());   // no third row
        assertNull(card.textArrow[2].getParent());
    }

    private static String city(PronoActivity prono, int i) {
        return ((PronoCardView) prono.mCardLayout.getChildAt(i)).mCity.getText().toString();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null while no dialog exists or while the latest one is not showing, so waitFor keeps
        // polling until a dialog really appears.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Takes flat pairs of time and height. An odd count would throw on fa[i + 1], and the height
     * is cut to an int.
     */
    private static ArrayList<FechaAltura> points(long... fa) {
        ArrayList<FechaAltura> l = new ArrayList<>();
        for (int i = 0; i < fa.length; i += 2) {
            FechaAltura p = new FechaAltura();
            p.f = fa[i];
            p.a = (int) fa[i + 1];
            l.add(p);
        }
        return l;
    }
}
