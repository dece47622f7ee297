/*
 * Holds an enabled flag and an inner AsyncTask that sends a GET request to a URL and returns the
 * HTTP status code as a string. ResponseCodeTask is a non-static inner class, so each instance
 * needs an enclosing checker. doInBackground uses only the first URL. Any exception yields its
 * message instead, so the result is either a code such as "200" or error text, which may be null.
 */
package com.fenbenor.android.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResponseCodeChecker {
    public Boolean enabled;

    public ResponseCodeChecker(boolean enabled) {
        this.enabled = enabled;
    }

    public class ResponseCodeTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... urls) {
            try {
                return fetchResponseCode(urls[0]);
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        public final String fetchResponseCode(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // The connection is allowed 15 s to connect and 10 s to read. It is disconnected
                // in finally even when getResponseCode throws.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                return String.valueOf(connection.getResponseCode());
            } finally {
                connection.disconnect();
            }
        }

        @Override
        public void onPostExecute(String result) {
        }
    }
}
