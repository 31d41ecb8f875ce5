/*
 * Sends one request body to mURL with AlarmPost on AsyncTask's background thread and logs either
 * the response or the IOException. Callers must set mURL before execute() and pass the body as the
 * first argument. Nothing is reported back to the caller, since onPostExecute is empty.
 */
package com.pelnevik.alturario;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;

public class PostTask extends AsyncTask<String, Void, Void> {
    private static String TAG = "POSTTASK";
    /**
     * Must be set before execute(); it is read on the background thread.
     */
    public String mURL;
    @Override
    protected Void doInBackground(String... params) {
        try {
            // Only the first argument is used.
            String req = params[0];
            AlarmPost altPost = new AlarmPost();
            String response = altPost.postUrlString(mURL, req);
            Log.i(TAG, "Fetched contents of URL: " + response);
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch URL: ", ioe);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onPostExecute(Void result) {
    }

    private void parseJson (String json) {
        try {
            JSONObject jsonBody = new JSONObject(json);
            String results = jsonBody.getString("result");
        } catch (Exception je) {
            Log.e(TAG, je.getMessage());
            Log.e(TAG, json);
        }
    }

}
