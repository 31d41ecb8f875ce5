package com.pelnevik.alturario;

import android.content.Context;
import android.content.Intent;

/**
 * ChartActivity's screen for charts.php: the same charts, from MainActivity.CHART_RP_URL.
 */
public class ChartRPActivity extends ChartActivity {

    /**
     * The intent carries no extras; this screen needs none.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, ChartRPActivity.class);
    }

    /**
     * Only the URL differs from ChartActivity; everything else is inherited.
     */
    @Override
    protected String getChartUrl() {
        return MainActivity.CHART_RP_URL;
    }
}
