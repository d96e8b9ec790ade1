/*
 * Sends a single GET on a background thread and hands the body text to onPostExecute or get(). The
 * base address is set once by the constructor, and only the first map passed to execute becomes
 * the query string, so execute must get at least one map.
 */
package com.sytario.sai.crmworld.wscrm;

import android.os.AsyncTask;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

/**
 * Runs one GET off the main thread, with the first map passed to execute as its query string,
 * and returns the raw response body.
 */
public class NetClientGet extends AsyncTask<Map<String, String>, Integer, String> {
    /**
     * Each task instance builds its own client; tasks do not share one.
     */
    OkHttpClient client = new OkHttpClient();
    private String connectURL;


    public NetClientGet(String server_url) {
        connectURL = server_url;
    }

    @Override
    protected String doInBackground(Map<String, String>... parameters) {

        String responseString = "";
        try {
            // addQueryParameter percent-encodes every key and value, so the map holds them
            // unencoded.
            HttpUrl.Builder url = HttpUrl.parse(connectURL).newBuilder();
            for (Map.Entry<String, String> pair : parameters[0].entrySet()) {
                url.addQueryParameter(pair.getKey(), pair.getValue());
            }
            Request request = new Request.Builder()
                    .url(url.build())
                    .get()
                    .build();

            // repuesta del servidor
            Response response = client.newCall(request).execute();
            // The status code is not read, so any body the server returns comes back the same way.
            responseString = response.body().string();
        } catch (IOException e) {
        }

        // An IOException leaves this as the empty string, never null.
        return responseString;
    }
}
