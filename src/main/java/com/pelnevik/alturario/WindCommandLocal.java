/*
 * Command for the local wind server. It sends browser-like request headers and turns the JSON
 * answer into a WindResponse with three sections. parseJsonWind reads AVE1 (current values and
 * history), then LPO (current values only), then NOR (history only). A failure partway leaves the
 * sections read earlier filled and the later ones unset, which updateWindInfoView relies on. The
 * array form of parseJson returns only empty slots.
 */
package com.pelnevik.alturario;

import android.util.Log;

import com.pelnevik.alturario.chart.Wind;
import com.pelnevik.alturario.model.WindData;
import com.pelnevik.alturario.model.WindResponse;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindCommandLocal extends WindCommand {
    public static final String TAG = "PARSE VIENTO";

    /**
     * Uses the fixed default endpoint as the POST URL.
     */
    WindCommandLocal(String params, WindInfoView infoView) {
        this("https://www.windserver.example/rio/viento.php", params, infoView);
    }

    WindCommandLocal(String urlPost, String params, WindInfoView infoView) {
        // A null GET URL means there is no cookie step for this source.
        super(null, urlPost, params, infoView);

        // Seven headers, with Referer set to the POST URL itself.
        headers = new Hashtable<>(10);
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        headers.put("Accept-Language", "en,es;q=0.8,en-US;q=0.6");
        headers.put("Cache-Control", "no-cache");
        headers.put("Connection", "keep-alive");
        headers.put("Pragma", "no-cache");
        headers.put("X-Requested-With", "XMLHttpRequest");
        headers.put("Referer", urlPost);
    }


    @Override
    public String[] parseJson(String json) {
        // Ten null slots, so any caller that checks slot 0 sees no reading.
        return new String[10];
    }

    public WindResponse parseJsonWind(String jsonString) {
        WindData ave = new WindData();
        WindData lp = new WindData();
        WindData norden = new WindData();

        try {
            JSONObject jsonBody = new JSONObject(jsonString);

            // getJSONObject and getString throw when a key is missing, which the catch below turns
            // into a partially filled response.
            JSONObject aveObject = jsonBody.getJSONObject("AVE1");
            ave.fecha = aveObject.getString("f");
            ave.spotname = aveObject.getString("spotname");
            ave.avg = aveObject.getString("avg");
            ave.max = aveObject.getString("max");
            ave.dir = aveObject.getString("dir");

            JSONArray aveHisto = aveObject.getJSONArray("histo");
            int aveCount = aveHisto.length();

            Wind[] aveW = new Wind[aveCount];
            for (int i = 0; i < aveCount; i++) {
                // Records are stored in reverse order: a JSON history [r0, r1, r2] becomes [r2,
                // r1, r0], so chart index 0 is the array's last record.
                JSONObject record = aveHisto.getJSONObject(aveCount - i - 1);
                aveW[i] = new Wind(record.getString("f"), record.getString("a"), record.getString("d"));
            }
            ave.histo = aveW;

            JSONObject lpObject = jsonBody.getJSONObject("LPO");
            lp.fecha = lpObject.getString("f");
            lp.spotname = lpObject.getString("spotname");
            lp.avg = lpObject.getString("avg");
            lp.max = lpObject.getString("max");
            lp.dir = lpObject.getString("dir");

            // NOR supplies only a history; norden's other fields keep their defaults.
            JSONObject norObject = jsonBody.getJSONObject("NOR");
            JSONArray norHisto = norObject.getJSONArray("histo");
            int norCount = norHisto.length();

            Wind[] norH = new Wind[norCount];
            for (int i = 0; i < norCount; i++) {
                JSONObject record = norHisto.getJSONObject(norCount - i - 1);
                norH[i] = new Wind(record.getString("f"), record.getString("a"), record.getString("d"));
            }
            norden.histo = norH;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            Log.e(TAG, jsonString);
        }

        // Always returns a response, never null, even after a parse failure.
        return new WindResponse(ave, lp, norden);
    }

}
