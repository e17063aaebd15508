/*
 * Performs HTTP requests and turns each outcome into a pair of a status code and an optional body
 * string. fetchUrlSync does the blocking work: it optionally writes form data built by
 * formatParams, checks the response code and reads the body with readEntireStream. The AsyncTask
 * side runs fetchUrlSync off the main thread, stores the code and body in fields, and passes them
 * to callback on the UI thread. stringWithContentsOfUrl is a blocking shortcut that returns the
 * body only for a 200 response.
 */
package com.ixlebex.topchretienumcj;

import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FetcherUtil extends AsyncTask<URL, Void, Integer> {

    // variables we set
    public FetcherUtilCallback callback;
    /**
     * When non-null, this is sent as a URL-encoded request body, and when null no body is written.
     * Set it, httpMethod and callback before execute(), because onPostExecute calls callback
     * unconditionally.
     */
    public JSONObject postDataParams;
    public String httpMethod = "GET";

    // results
    private int httpResultCode = 0;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute. It is null unless the request returned 200 with a non-empty body.
     */
    private String httpResultString;

    private static final String LOG_TAG = "FetcherUtilTask";

    @Override
    protected Integer doInBackground(URL... params) {
        // Only the first URL given to execute() is used. The returned Integer is always 0, and the
        // real outcome travels through the two fields.
        Pair<Integer, String> result = fetchUrlSync(params[0], postDataParams, httpMethod);
        httpResultCode = result.first.intValue();
        httpResultString = result.second;
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        callback.callback(httpResultCode, httpResultString);
    }


    // call this on a background thread (IntentService or AsyncTask)
    public static Pair<Integer, String> fetchUrlSync(URL url, JSONObject postDataParams, String methodStr) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(methodStr);
            urlConnection.setDoInput(true);
            // The body is written before connect(). getOutputStream opens the connection itself,
            // and setDoOutput has to be set before that happens.
            if (postDataParams != null) {
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String params = formatParams(postDataParams);
                writer.write(params);
                writer.flush();
                writer.close();
                os.close();
            }

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // Outcomes map as follows: a non-200 server code is returned as is, a missing stream
            // or an IOException becomes 500, an empty body becomes 204, and only a 200 with text
            // carries the body. For example, a 404 yields (404, null).
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "Bad responseCode: "+responseCode);
                return new Pair<>(responseCode, null);
            }

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream == null) {
                Log.e(LOG_TAG, "No inputStream");
                return new Pair<>(HttpURLConnection.HTTP_INTERNAL_ERROR, null);
            }

            String readStr = readEntireStream(inputStream);
            if (readStr.length() == 0) {
                return new Pair<>(HttpURLConnection.HTTP_NO_CONTENT, null);
            }

            return new Pair<>(HttpURLConnection.HTTP_OK, readStr);

        } catch (IOException e) {
            Log.e(LOG_TAG, "IOExc getting url: " + e.toString());
            return new Pair<>(HttpURLConnection.HTTP_INTERNAL_ERROR, null);

        } finally {
            // Runs on every return path, including the early error returns, so the connection is
            // always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Joins the object's keys as key=value pairs separated by '&', with both sides URL-encoded as
     * UTF-8, so {"q":"a b"} gives q=a+b. Pair order follows the JSONObject key iterator. If
     * reading or encoding a value fails, the error is logged and whatever was already appended for
     * that key stays in the output.
     */
    private static String formatParams(JSONObject params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> iter = params.keys();
        while (iter.hasNext()) {
            String key = iter.next();

            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            try {
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(params.getString(key), "UTF-8"));
            } catch (JSONException e) {
                Log.e("FetcherUtil", "JsonE for: " + key);
            } catch (UnsupportedEncodingException e) {
                Log.e("FetcherUtil", "Encoding problem for: " + key);
            }
        }
        return result.toString();
    }

    // blocking; call this on a background thread
    public static String stringWithContentsOfUrl(String urlString) {
        URL url;
        try {
            // Returns null for a malformed URL here, and below for any outcome other than 200.
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Malformed URL: " + urlString);
            return null;
        }

        Pair<Integer, String> result = fetchUrlSync(url, null, "GET");

        if (result.first.intValue() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        return result.second;
    }

    /**
     * Reads the stream as UTF-8 in 1024-character chunks until read() returns -1. A null stream
     * gives an empty string, and an IOException mid-read keeps the text read so far. Closing the
     * reader also closes the wrapped stream.
     */
    public static String readEntireStream(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }

        BufferedReader bufferedReader = null;
        StringBuilder sb = new StringBuilder();
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
            int bufsize = 1024;
            char[] buf = new char[bufsize];
            while (true) {
                int nChars = bufferedReader.read(buf, 0, bufsize);
                if (nChars < 0) {
                    break;
                }
                sb.append(buf, 0, nChars);
            }

        } catch (UnsupportedEncodingException e) {
            // that should not happen
        } catch (IOException e) {
            // keep what has been read so far
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error closing stream: " + e.toString());
                }
            }
        }

        return sb.toString();
    }


    /**
     * Receives the code and body produced by fetchUrlSync's mapping, and resultString is null for
     * every code except 200.
     */
    public interface FetcherUtilCallback {
        // called on UI thread
        void callback(int resultCode, String resultString);
    }

}
