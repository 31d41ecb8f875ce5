/*
 * Sends an HTTP POST with a form-encoded body and returns the whole response body, as bytes or as
 * a String. Before calling, a caller may fill cookiesHeader and headers, and they are added to
 * every request. postUrlString only decodes what postUrlBytes returns. Any status other than 200
 * comes back as an IOException rather than a body.
 */
package com.pelnevik.alturario;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

public class AlarmPost {

    /**
     * Each entry is joined into one Cookie header with "; " after it, so ["a=1", "b=2"] gives
     * "a=1; b=2; ". When null, no Cookie header is sent.
     */
    public List<String> cookiesHeader;
    /**
     * Each pair is set as a request property before Content-Type is set, so a Content-Type entry
     * here is replaced by the form type below.
     */
    Hashtable<String, String> headers;

    /**
     * Sends postData as the POST body and returns the whole response body; the connection is
     * always disconnected, even when an exception is thrown.
     */
    public byte[] postUrlBytes(String urlSpec, String postData) throws IOException {
        URL url = new URL(urlSpec);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        OutputStream os;

        try {

            if (cookiesHeader != null) {
                String tmpcookie = "";
                for (String cookie : cookiesHeader) {
                    tmpcookie += cookie + "; ";
                }
                connection.setRequestProperty("Cookie", tmpcookie);
            }

            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }


            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // The declared length must equal the bytes written below. Both use getBytes() with the
            // platform charset, so a non-ASCII character counts as more than one byte here.
            connection.setFixedLengthStreamingMode(postData.getBytes().length);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Send the request body
            os = connection.getOutputStream();
            os.write(postData.getBytes());

            os.flush();
            os.close();


            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The input stream is opened before the status check, so it is the connection itself
            // that throws for many error statuses. The check below catches the other non-200
            // codes, such as 204.
            InputStream in = connection.getInputStream();

            // The IOException carries the status message and the URL, and the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseMessage() + ": with "
                        + urlSpec);
            }
            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            // Copies the body in 1024-byte chunks until read reports the end of the stream.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
            return out.toByteArray();
        } finally {

            connection.disconnect();
        }


    }

    /**
     * Decodes with the platform default charset, the same one used to encode the request body.
     */
    public String postUrlString(String url, String postData) throws IOException {
        return new String(postUrlBytes(url, postData));
    }

}
