/*
 * Sends a map of string pairs as a form-encoded POST to one fixed URL on a background thread and
 * returns the response body as text. The caller builds it with the endpoint, runs execute with a
 * map, and can block on get() to read the body. If the request throws an I/O error, the result is
 * an empty string.
 */
package com.sytario.sai.crmworld.wscrm;

import android.os.AsyncTask;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class NetClientPost extends AsyncTask<Map<String, String>, Integer, String> {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    OkHttpClient client = new OkHttpClient();
    private String connectURL;


    public NetClientPost(String server_url) {
        connectURL = server_url;
    }

    @Override
    protected String doInBackground(Map<String, String>... parameters) {

        String responseString = "";
        try {
            FormEncodingBuilder encode_body = new FormEncodingBuilder();
            // Only the first map passed to execute is read, and each of its entries becomes one
            // form field.
            Iterator<Map.Entry<String, String>> it = parameters[0].entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                encode_body.add(pair.getKey().toString(), pair.getValue().toString());
            }
            RequestBody body = encode_body.build();
            Request request = new Request.Builder()
                    .url(connectURL)
                    .post(body)
                    .build();

            // repuesta del servidor
            Response response = client.newCall(request).execute();
            // This is reached only when the call succeeds; otherwise responseString keeps its
            // empty default.
            responseString = response.body().string();
        } catch (IOException e) {
        }

        return responseString;
    }
}
