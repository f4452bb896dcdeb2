/*
 * Downloads the body at a URL as text, ending each line with a newline, and returns null when the
 * status or size check fails or anything throws.
 */
package com.baidu.cyberplayer.b;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class w {
    public static String a(String target) {
        StringBuilder content = new StringBuilder();
        String line = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(target);
            conn = (HttpURLConnection) url.openConnection();
            // The 30-second limits apply separately to connecting and to each read.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.connect();
            // Only a 2xx status with a declared length of at most 5 MiB is read; an unknown length
            // is reported as -1 and so also passes.
            if (conn.getResponseCode() / 100 == 2 && conn.getContentLength() <= 5 * 1024 * 1024) {
                // No charset is given, so the platform default decodes the body.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    content.append(line + "\n");
                }
                return content.toString();
            }
            return null;
        } catch (Exception ex) {
            // Any exception, including a malformed URL, is logged and yields null.
            Log.d("DownloadUtils", "", ex);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }
}
