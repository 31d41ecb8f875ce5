/*
 * Command for the meteo telemetry source. Its answer carries a prefix up to "**", followed by JSON
 * whose wind.latest field holds URL-encoded HTML. parseJson decodes that HTML and reads its table
 * cells into five string slots for postMeteoTask. Any exception is logged, and the slots filled
 * before it stay as they are.
 */
package com.pelnevik.alturario;

import android.util.Log;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class WindCommandMeteo extends WindCommand {
    public static final String TAG = "PARSE JSON";

    /**
     * The GET URL passed here is what getCookieTask fetches for the session cookie.
     */
    WindCommandMeteo(String urlGet, String urlPost, String params, WindInfoView infoView) {
        super(urlGet, urlPost, params, infoView);
    }

    @Override
    public String[] parseJson(String jsonString) {
        // Five slots that stay null until filled; postMeteoTask treats a null slot 0 as no
        // reading.
        String[] toret = new String[5];

        try {
            String toTrim = "**";
            // Only the text after the first "**" is parsed: for "abc**{...}", pos is 3 and the
            // substring starts at 5.
            int pos = jsonString.indexOf(toTrim);

            jsonString = jsonString.substring(pos + toTrim.length());

            JSONObject jsonBody = new JSONObject(jsonString);
            JSONObject wind = jsonBody.getJSONObject("wind");
            String latest = wind.getString("latest");


            // The latest field is URL-decoded as UTF-8 before Jsoup parses it as HTML.
            latest = URLDecoder.decode(latest, "utf-8");

            if (latest != null && latest.length() > 0) {
                Document doc = Jsoup.parse(latest);


                if (doc == null) return toret;

                Elements elems = doc.select("td");

                if (elems == null) return toret;

                // Cells 0, 1, 2 and 4 are read, while cell 3 is skipped and slot 3 gets a fixed
                // spot name.
                toret[0] = elems.get(0).text();
                toret[1] = elems.get(1).text();
                toret[2] = elems.get(2).text();
                toret[3] = "Pilote Norden";
                toret[4] = elems.get(4).text();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            Log.e(TAG, jsonString);
        }
        return toret;
    }
}
