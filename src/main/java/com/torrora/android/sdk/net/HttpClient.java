/*
 * Sends a GET when request gets no body and a URL-encoded form POST otherwise. The whole reply is
 * read as UTF-8 and parsed as one JSON object. Any non-200 status, I/O error, timeout or parse
 * error is logged with the URL and becomes null, so callers check for null instead of catching
 * exceptions.
 */
package com.torrora.android.sdk.net;

import com.torrora.android.sdk.utils.log.QGLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP GET and form POST to the SDK server; each returns the answer's JSON, or null on any
 * failure.
 */
public class HttpClient {

    public static JSONObject get(String url) {
        return request(url, null);
    }

    public static JSONObject post(String url, Map<String, String> params) {
        // A null map returns null without sending anything; an empty map sends a POST with an
        // empty body.
        if (params == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Joins the pairs as key=value with & between them, in the map's iteration order;
                // {a: "x y"} gives a=x+y. A null key or value makes encode throw, and the whole
                // post then returns null.
                body.append(body.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            return null;
        }
        return request(url, body.toString());
    }

    private static JSONObject request(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both values are in milliseconds: 10 s to connect and 15 s for each read. A timeout
            // is an exception, so it ends as null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Only 200 is accepted; any other status, including other 2xx codes such as 201, gives
            // null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, n);
            }
            in.close();
            // The reply must be a single JSON object; a JSON array or plain text throws and is
            // logged.
            return new JSONObject(text.toString("UTF-8"));
        } catch (Exception e) {
            QGLog.e("QGHttpClient", url + ": " + e);
            return null;
        } finally {
            // Runs on every path, the early null returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
