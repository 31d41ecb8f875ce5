/*
 * Fetches a URL with a GET and returns the body as bytes or text. It never throws for a bad status
 * or a failed read; it returns null for those, and getUrlString turns null into "". After a 200
 * response, that response's Set-Cookie values are kept in cookiesHeader for whoever reads the
 * field.
 */
package com.pelnevik.alturario;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class AlturaFetchr {

    /**
     * Replaced on every 200 response and becomes null when that response sets no cookie. A request
     * that fails leaves the field as it was.
     */
    public List<String> cookiesHeader;

    public byte[] getUrlBytes(String urlSpec) throws IOException {
        URL url = new URL(urlSpec);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection == null) {
            return null;
        }
        try {
            // getResponseCode sends the request. A non-200 status is logged and returns null
            // without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Secur.Log("ERROR", connection.getResponseMessage() + ": with "
                        + urlSpec);
                return null;
            }


            Map<String, List<String>> headerFields = connection.getHeaderFields();
            if (headerFields != null) {
                cookiesHeader = headerFields.get("Set-Cookie");
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
            return out.toByteArray();
        } catch(Exception e) {
            Log.d("FIN", "ACAQUIEN SALE? " + e.getMessage());
        } finally {
            connection.disconnect();
        }
        return null;

    }

    /**
     * A failed fetch and an empty body both yield "", so a caller cannot tell the two apart.
     */
    public String getUrlString(String urlSpec) throws IOException {
        byte[] bytes = getUrlBytes(urlSpec);
        if (bytes == null) {
            return "";
        } else {
            return new String(bytes);
        }
    }
}
