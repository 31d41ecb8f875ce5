package com.pelnevik.alturario;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.github.mikephil.charting.charts.BarChart;
import com.pelnevik.alturario.model.WindResponse;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WindActivityTest extends StandInTest {

    @Test
    public void windScreenFillsBothSourcesAndSharesAPanel() throws Exception {
        WindActivity activity = Robolectric.buildActivity(WindActivity.class).setup().get();
        // Waits on values that come from both sources.
        waitFor(() -> "SE".contentEquals(activity.mWindNorden.orientTextView.getText())
                && "La Plata".contentEquals(activity.mWindLPO.titleWindInfo.getText())
                && activity.mWindLPO.getWidth() > 0);    // laid out, so the panel can be drawn to share
        assertEquals("Pilote Norden", activity.mWindNorden.titleWindInfo.getText().toString());
        assertEquals("San Isidro", activity.mWindSunset.titleWindInfo.getText().toString());
        assertEquals("17,0", activity.mWindNorden.windTextView.getText().toString());
        assertEquals("E", activity.mWindLPO.orientTextView.getText().toString());
        assertEquals("27,8", activity.mWindLPO.windKmTextView.getText().toString());
        BarChart sanIsidro = activity.findViewById(R.id.viewChartWind);
        BarChart norden = activity.findViewById(R.id.viewChartWindNorden);
        // Each chart plots ten history entries.
        assertEquals(10, sanIsidro.getData().getEntryCount());
        assertEquals(10, norden.getData().getEntryCount());
        assertEquals("Intensidad en nudos - Pilote Norden", norden.getData().getDataSets().get(0).getLabel());

        // Sharing draws the laid-out panel into viento.jpg in the external files directory and
        // offers it through the FileProvider.
        activity.mWindLPO.buttonShare.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getString(R.string.file_provider_authority), uri.getAuthority());
        byte[] jpeg = Files.readAllBytes(new File(activity.getExternalFilesDir(null), "viento.jpg").toPath());
        // 0xFF 0xD8 starts every JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // answers cut short: no NOR, an empty NOR history, no JSON at all
        WindCommandLocal local = WindActivity.windCommandLocal;
        // Holds only AVE1 and LPO; the suffixes added below make the three cases.
        String aveLp = "{\"AVE1\":{\"f\":\"2024-05-01 10:00:00\",\"spotname\":\"S\",\"avg\":\"12\",\"max\":\"15\",\"dir\":\"90\","
                + "\"histo\":[{\"f\":\"2024-05-01 10:00:00\",\"a\":\"12\",\"d\":\"90\"}]},"
                + "\"LPO\":{\"f\":\"2024-05-01 10:00:00\",\"spotname\":\"L\",\"avg\":\"9\",\"max\":\"11\",\"dir\":\"80\"}";
        // With no NOR, La Plata updates to L while the Norden chart keeps its ten earlier entries.
        activity.updateWindInfoView(local, local.parseJsonWind(aveLp + "}"));
        assertEquals("L", activity.mWindLPO.titleWindInfo.getText().toString());
        assertEquals(10, norden.getData().getEntryCount());
        // NOR with an empty history empties the Norden chart.
        activity.updateWindInfoView(local, local.parseJsonWind(aveLp + ",\"NOR\":{\"histo\":[]}}"));
        assertEquals(0, norden.getData().getEntryCount());
        // Text that is not JSON leaves the panels showing S and L from the last answer.
        activity.updateWindInfoView(local, local.parseJsonWind("<html>"));
        assertEquals("S", activity.mWindSunset.titleWindInfo.getText().toString());
        assertEquals("L", activity.mWindLPO.titleWindInfo.getText().toString());
    }

    @Test
    public void closedWindScreenStopsPolling() throws Exception {
        ActivityController<WindActivity> closed = Robolectric.buildActivity(WindActivity.class).setup();
        BarChart chart = closed.get().findViewById(R.id.viewChartWind);
        waitFor(() -> "SE".contentEquals(closed.get().mWindNorden.orientTextView.getText()) && chart.getData() != null);
        // The data object shown at close; finding the same object later shows that no poll of the
        // closed screen replaced it.
        Object shown = chart.getData();
        closed.pause().stop().destroy();
        // One poll period of looper time, so any poll still scheduled would run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WindActivity.POLL_TIME));
        // the next screen's Meteo poll runs after any poll the closed one started (one task at a time)
        WindActivity open = Robolectric.buildActivity(WindActivity.class).setup().get();
        waitFor(() -> "SE".contentEquals(open.mWindNorden.orientTextView.getText()));
        // chart still belongs to the closed screen.
        assertSame(shown, chart.getData());
    }

    @Test
    public void windSourcesParseTheirAnswers() {
        // Empty arguments are enough, since only the parsing is used here.
        WindCommandLocal local = new WindCommandLocal("", null);
        // The history comes newest first and is stored oldest first: 12 at 10:00 and 8,5 at 09:50
        // become histo[0] = 8.5 and histo[1] = 12, the comma decimal included.
        WindResponse re = local.parseJsonWind("{\"AVE1\":{\"f\":\"2024-05-01 10:00:00\",\"spotname\":\"S\",\"avg\":\"12\","
                + "\"max\":\"15\",\"dir\":\"90\",\"histo\":[{\"f\":\"2024-05-01 10:00:00\",\"a\":\"12\",\"d\":\"90\"},"
                + "{\"f\":\"2024-05-01 09:50:00\",\"a\":\"8,5\",\"d\":\"80\"}]},\"NOR\":{\"histo\":[]}}");
        assertEquals("S", re.ave.spotname);
        assertEquals(8.5f, re.ave.histo[0].a, 0f);     // oldest first
        assertEquals(12f, re.ave.histo[1].a, 0f);
        assertNull(re.lp.spotname);                     // no LPO: parsing stops there
        assertNull(re.norden.histo);

        WindCommandMeteo meteo = new WindCommandMeteo("", "", "", null);
        String table = "<table><tr><td>2024-05-01 10:00:00</td><td>20.9</td><td>26.4</td><td>x</td><td>314</td></tr></table>";
        // The cells land in order as date, two speeds, the fixed name Pilote Norden in place of
        // the fourth cell, and the heading; the table follows the 1** prefix.
        assertArrayEquals(new String[]{"2024-05-01 10:00:00", "20.9", "26.4", "Pilote Norden", "314"},
                meteo.parseJson("1**{\"wind\":{\"latest\":\"" + java.net.URLEncoder.encode(table) + "\"}}"));
        // Missing cells stay null, and so does the name slot when the fourth cell is absent.
        assertArrayEquals(new String[]{"d", "9", null, null, null},
                meteo.parseJson("1**{\"wind\":{\"latest\":\"" + java.net.URLEncoder.encode("<table><tr><td>d</td><td>9</td></tr></table>") + "\"}}"));
        // With no wind key, all five slots stay null.
        assertArrayEquals(new String[5], meteo.parseJson("1**{\"other\":{}}"));
    }

    @Test
    public void windPanelNamesHeadingsAndDates() {
        // The cases sit on the edges of 22.5-degree sectors centred on N: 11.2 is still N, 11.25
        // starts NNE, 290 falls in ONO (281.25 to 303.75), and from 348.75 on it is N again.
        assertEquals("N", WindInfoView.WindName("0"));
        assertEquals("N", WindInfoView.WindName("11.2"));
        assertEquals("NNE", WindInfoView.WindName("11.25"));
        assertEquals("S", WindInfoView.WindName("180"));
        assertEquals("ONO", WindInfoView.WindName("290"));
        assertEquals("N", WindInfoView.WindName("348.75"));
        assertEquals("N", WindInfoView.WindName("355"));
        // A date in yyyy-MM-dd HH:mm:ss becomes dd-MM-yyyy HH:mm; 05/03/2020 and null both give an
        // empty string.
        assertEquals("05-03-2020 14:07", WindInfoView.dateConvert("2020-03-05 14:07:00"));
        assertEquals("", WindInfoView.dateConvert("05/03/2020"));
        assertEquals("", WindInfoView.dateConvert(null));
    }
}
