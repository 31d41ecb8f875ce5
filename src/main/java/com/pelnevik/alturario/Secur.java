/*
 * HMAC-SHA256 signing keyed by the saludo field, lowercase hex encoding, and a Log method whose
 * empty body makes every Secur.Log call emit nothing.
 */
package com.pelnevik.alturario;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Secur {
    public String saludo;

    /**
     * Signs clav followed by the decimal text of fecha_line_new. Any exception inside the try,
     * including one from a null saludo, is swallowed and yields an empty string; otherwise the
     * result is 64 hex characters.
     */
    public String genera_saludo(String clav, Long fecha_line_new) {
        String source  = clav + fecha_line_new.toString();

        String hash = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(saludo.getBytes(), "HmacSHA256");
            mac.init(secretKey);
            byte[] digest = mac.doFinal(source.getBytes("UTF-8"));
            hash = bytesToHex(digest);
        } catch (Exception e) {
        }

        return hash.trim();
    }

    final private static char[] hexArray = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension: byte -89 becomes 167, written as "a7".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static void Log(String tag, String str){
    }
}
