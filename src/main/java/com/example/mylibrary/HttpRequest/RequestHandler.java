/*
 * Encodes any params once into a single form string, then sends it in the URL for GET or in the
 * body for POST. The reply body is read from the input stream, or the error stream for status
 * codes of 400 or more, and is decoded as UTF-8. Any method value other than GET or POST sends no
 * params and uses the connection's default request method. Any exception is printed and turned
 * into null.
 */
package com.example.mylibrary.HttpRequest;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Makes one HTTP call and returns the response body: GET = 1 (params in the query string),
 * POST = 2 (params as a UTF-8 form body). Returns null when the call fails.
 */
public class RequestHandler {

    public final static int GET = 1;
    public final static int POST = 2;

    public String makeServiceCall(String url, int method) {
        return makeServiceCall(url, method, null);
    }

    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        HttpURLConnection conn = null;
        try {
            String form = "";
            if (params != null) {
                StringBuilder sb = new StringBuilder();
                for (NameValuePair p : params) {
                    // The '&' goes only between pairs, so [a=1, b="x y"] becomes "a=1&b=x+y".
                    if (sb.length() > 0) sb.append('&');
                    // A null value is sent as an empty value, for example "k=".
                    sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
                }
                form = sb.toString();
            }
            if (method == GET && !form.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + form;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (method == POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(form.getBytes("UTF-8"));
                os.close();
            }
            // The error stream can be null; the loop's null check then returns "" instead of
            // throwing.
            InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (is != null && (n = is.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs on both success and failure, so the connection is released before the
            // method returns.
            if (conn != null) conn.disconnect();
        }
    }
}
