/*
 * Opens the tide table from the main screen and checks its list and chart against the tides the
 * Application loaded, then converts one table day into tides. The chart plots the ten tides that
 * start at the first visible row, so it is checked at the top and again after scrolling. The main
 * screen is paused and stopped before the table opens, so its stations stop polling while the test
 * waits on the table.
 */
package com.pelnevik.alturario;

import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.github.mikephil.charting.data.LineData;
import com.pelnevik.alturario.activity.TideTableActivity;
import com.pelnevik.alturario.data.Tide;
import com.pelnevik.alturario.tide.Dia;
import com.pelnevik.alturario.tide.Hora;
import com.pelnevik.alturario.tide.MareaProno;
import com.pelnevik.alturario.tide.MareaTide;
import com.pelnevik.alturario.tide.Pico;
import java.text.SimpleDateFormat;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TideTableActivityTest extends StandInTest {

    @Test
    public void tideTableFromMainScreenListsTheBundledTidesWithTenInTheChart() throws Exception {
        AlturaRioApplication app = (AlturaRioApplication) RuntimeEnvironment.getApplication();
        // The tides load in the Application, and the list's size comes from them.
        waitFor(() -> app.allTides != null);
        ActivityController<TabStationActivity> main = Robolectric.buildActivity(TabStationActivity.class).setup();
        main.get().findViewById(R.id.buttonTideTable).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();   // its stations stop polling
        TideTableActivity table = Robolectric.buildActivity(TideTableActivity.class, intent).setup().get();
        waitFor(() -> table.lineChart.getData() != null);   // drawn once the list is laid out

        assertEquals(app.allTides.size(), table.recyclerView.getAdapter().getItemCount());
        LinearLayoutManager lm = (LinearLayoutManager) table.recyclerView.getLayoutManager();
        // The first row on screen is where the chart starts, because the chart follows the list's
        // scroll.
        int first = lm.findFirstVisibleItemPosition();
        Tide tide = app.allTides.get(first);
        TextView height = lm.findViewByPosition(first).findViewById(R.id.tvAltura);
        assertEquals(tide.getPico() + " cm", height.getText().toString());
        assertChartFrom(table, app.allTides, first);

        // Scrolling to row 100 moves the first visible row past the top; the layout only runs as
        // the looper is stepped, hence the wait.
        table.recyclerView.scrollToPosition(100);
        // The wait only needs the first row to move; the exact row is read back afterwards.
        waitFor(() -> lm.findFirstVisibleItemPosition() > first);
        int later = lm.findFirstVisibleItemPosition();
        assertChartFrom(table, app.allTides, later);
    }

    /**
     * Expects ten points from pos on, each with the y equal to that tide's pico and no tolerance,
     * and the x label at index 9 showing the tenth tide's date on two lines; pos + 9 must lie
     * inside the list or get throws.
     */
    private static void assertChartFrom(TideTableActivity table, List<Tide> tides, int pos) {
        LineData data = table.lineChart.getData();
        assertEquals(10, data.getEntryCount());
        for (int i = 0; i < 10; i++)
            assertEquals(tides.get(pos + i).getPico(), data.getDataSets().get(0).getEntryForIndex(i).getY(), 0f);
        assertEquals(new SimpleDateFormat("dd/MM\nHH:mm").format(tides.get(pos + 9).getFecha()),
                table.lineChart.getXAxis().getValueFormatter().getFormattedValue(9f));
    }

    @Test
    public void aTableDayBecomesItsTidesInOrder() {
        // Four slots, one of them null: convert drops the null and returns three tides in slot
        // order.
        com.pelnevik.alturario.tide.Marea day = new com.pelnevik.alturario.tide.Marea(new Dia(3, 5), new MareaProno(
                new Pico(new Hora(2, 10), 0.5), null, new Pico(new Hora(14, 35), 0.47), new Pico(new Hora(20, 48), 1.07)));
        List<Tide> tides = MareaTide.INSTANCE.convert(day);
        assertEquals(3, tides.size());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Heights come out multiplied by 100, so 0.5 gives 50, 0.47 gives 47 and 1.07 gives 107;
        // Dia(3, 5) reads as month 3, day 5.
        String[] expected = {"Bajamar 2023-03-05 02:10 50", "Bajamar 2023-03-05 14:35 47", "Pleamar 2023-03-05 20:48 107"};
        for (int i = 0; i < 3; i++)
            assertEquals(expected[i], tides.get(i).getTipo() + " " + f.format(tides.get(i).getFecha()) + " " + tides.get(i).getPico());
    }
}
