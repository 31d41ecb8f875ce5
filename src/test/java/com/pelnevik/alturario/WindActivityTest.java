package com.pelnevik.alturario;

import android.content.Intent;
import android.net.Uri;
import com.github.mikephil.charting.charts.BarChart;
import com.pelnevik.alturario.model.WindResponse;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WindActivityTest extends StandInTest {

    @Test
    public void windScreenFillsBothSourcesAndSharesAPanel() throws Exception {
        WindActivity activity = Robolectric.buildActivity(WindActivity.class).setup().get();
        waitFor(() -> "SE".contentEquals(activity.mWindNorden.orientTextView.getText())
                && "La Plata".contentEquals(activity.mWindLPO.titleWindInfo.getText()));
        assertEquals("Pilote Norden", activity.mWindNorden.titleWindInfo.getText().toString());
        assertEquals("San Isidro", activity.mWindSunset.titleWindInfo.getText().toString());
        assertEquals("17,0", activity.mWindNorden.windTextView.getText().toString());
        assertEquals("E", activity.mWindLPO.orientTextView.getText().toString());
        assertEquals("27,8", activity.mWindLPO.windKmTextView.getText().toString());
        BarChart sanIsidro = activity.findViewById(R.id.viewChartWind);
        BarChart norden = activity.findViewById(R.id.viewChartWindNorden);
        assertEquals(10, sanIsidro.getData().getEntryCount());
        assertEquals(10, norden.getData().getEntryCount());
        assertEquals("Intensidad en nudos - Pilote Norden", norden.getData().getDataSets().get(0).getLabel());

        activity.mWindLPO.buttonShare.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getString(R.string.file_provider_authority), uri.getAuthority());
        byte[] jpeg = Files.readAllBytes(new File(activity.getExternalFilesDir(null), "viento.jpg").toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void windSourcesParseTheirAnswers() {
        WindCommandLocal local = new WindCommandLocal("", null);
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
        assertArrayEquals(new String[]{"2024-05-01 10:00:00", "20.9", "26.4", "Pilote Norden", "314"},
                meteo.parseJson("1**{\"wind\":{\"latest\":\"" + java.net.URLEncoder.encode(table) + "\"}}"));
        assertArrayEquals(new String[]{"d", "9", null, null, null},
                meteo.parseJson("1**{\"wind\":{\"latest\":\"" + java.net.URLEncoder.encode("<table><tr><td>d</td><td>9</td></tr></table>") + "\"}}"));
        assertArrayEquals(new String[5], meteo.parseJson("1**{\"other\":{}}"));
    }

    @Test
    public void windPanelNamesHeadingsAndDates() {
        assertEquals("N", WindInfoView.WindName("0"));
        assertEquals("N", WindInfoView.WindName("11.2"));
        assertEquals("NNE", WindInfoView.WindName("11.25"));
        assertEquals("S", WindInfoView.WindName("180"));
        assertEquals("ONO", WindInfoView.WindName("290"));
        assertEquals("N", WindInfoView.WindName("348.75"));
        assertEquals("N", WindInfoView.WindName("355"));
        assertEquals("05-03-2020 14:07", WindInfoView.dateConvert("2020-03-05 14:07:00"));
        assertEquals("", WindInfoView.dateConvert("05/03/2020"));
        assertEquals("", WindInfoView.dateConvert(null));
    }
}
