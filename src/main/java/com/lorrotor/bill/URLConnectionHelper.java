/*
 * Performs one blocking JSON POST per call and never returns null or throws. Every path ends in
 * either the server's JSON object or a local error object, and the connection is always
 * disconnected. Because it blocks, it is called from AsyncTask.doInBackground, and callers test
 * getLocalError before reading any server field.
 */
package com.lorrotor.bill;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a JSON object to a URL and gives back the answer's JSON. A failure on this side gives back
 * a JSON object carrying a local error code and its message instead: -2 when no connection could
 * be made, -5 for an answer status other than 200, -3 for an answer that is not JSON.
 */
public class URLConnectionHelper {
    static final String TAG = "tttt_URLConnectionHelper";

    static final String LOCAL_ERROR = "local_error";
    static final String LOCAL_ERROR_MESSAGE = "local_error_message";

    /**
     * Applies to connecting and to each read, in milliseconds.
     */
    static final int TIMEOUT = 30000;

    public static JSONObject post(String url, JSONObject data) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(data.toString().getBytes("utf-8"));
            out.close();

            // A connection or read failure from here on, or an earlier malformed or null url,
            // lands in the IOException branch as -2.
            int status = connection.getResponseCode();
            // Only 200 counts; 201 or 204 also give -5.
            if (status != HttpURLConnection.HTTP_OK) {
                return localError(-5, url + " answered status " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            try {
                // An answer that is a JSON array or empty text fails here and gives -3.
                return new JSONObject(body.toString("utf-8"));
            } catch (JSONException e) {
                return localError(-3, url + " answered no JSON: " + e.getMessage());
            }
        } catch (IOException e) {
            return localError(-2, url + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The put calls use a fixed key and an int or a string, so the ignored exception is not
     * expected.
     */
    private static JSONObject localError(int code, String message) {
        Log.d(TAG, "local error " + code + ": " + message);
        JSONObject json = new JSONObject();
        try {
            json.put(LOCAL_ERROR, code);
            json.put(LOCAL_ERROR_MESSAGE, message);
        } catch (JSONException e) {
        }
        return json;
    }

    // 0 when the JSON is a server answer.
    public static int getLocalError(JSONObject json) {
        return json.optInt(LOCAL_ERROR, 0);
    }

    public static String getLocalErrorMessage(JSONObject json) {
        return json.optString(LOCAL_ERROR_MESSAGE);
    }
}
