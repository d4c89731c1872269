/*
 * Fetches one URL with an HTTP GET on a background thread and hands the response body to a
 * consumer on the UI thread, or an empty string when the request throws. Construction itself
 * starts the task, so each instance runs once.
 */
package com.valnovia.gracedigitalsdk.ui.setup.softap;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Helper class for making HTTP request
 */
class HttpRequest extends AsyncTask<String, Void, String> {

    public HttpRequest(HttpRequest.Consumer consumer, String url) {
        // The consumer is stored before execute so that onPostExecute finds it set.
        mConsumer = consumer;
        execute(url);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Short delay before the request is sent
            Thread.sleep(500);

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(params[0])
                    .build();
            okhttp3.Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            // An IOException or interruption yields "" rather than null, so consumers can parse
            // the result without a null check.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mConsumer.accept(result);
    }

    private Consumer mConsumer;

    /**
     * Helper interface for notifying that a result has been computed
     */
    public interface Consumer {
        void accept(String result);
    }
}
