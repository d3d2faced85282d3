package com.fenbelix.ediagnostico.utils;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Posts form fields to a URL and reads the reply. One request at a time: the connection is kept
 * between sendPostRequest and readSingleLineRespone.
 */
public class HttpUtil {
    private static HttpURLConnection connexio;

    /**
     * Posts the pairs form-encoded (first=second&...). Values are sent with their toString().
     */
    public static void sendPostRequest(String url, ArrayList<? extends Pair> pairs) throws IOException {
        StringBuilder cos = new StringBuilder();
        for (Pair p : pairs) {
            if (cos.length() > 0) cos.append('&');
            cos.append(URLEncoder.encode(String.valueOf(p.first), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(p.second), "UTF-8"));
        }
        byte[] dades = cos.toString().getBytes("UTF-8");
        connexio = (HttpURLConnection) new URL(url).openConnection();
        connexio.setRequestMethod("POST");
        connexio.setDoOutput(true);
        connexio.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connexio.getOutputStream();
        out.write(dades);
        out.close();
    }

    /**
     * Returns the first line of the reply, or "" when the reply is empty.
     */
    public static String readSingleLineRespone() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connexio.getInputStream(), "UTF-8"));
        String linia = reader.readLine();
        reader.close();
        return linia == null ? "" : linia;
    }

    public static void disconnect() {
        if (connexio != null) connexio.disconnect();
    }
}
