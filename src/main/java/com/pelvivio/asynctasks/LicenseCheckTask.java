/*
 * Runs one licence query off the main thread and hands its two-line answer to a LicenseListener.
 * onStart is called before the query and onEnd after it, with the package name, the first line and
 * the second line. The query URL is license_url with the URL-encoded package name added as the
 * package parameter. Any IOException becomes the code "-1" with the exception's message.
 */
package com.pelvivio.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvivio.interfaces.LicenseListener;
import com.pelvivio.shirindavid.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/** Asks the licence server about this package; its answer is a response code line, then a message line. */
public class LicenseCheckTask extends AsyncTask<Void, Void, String[]> {

    private final Context context;
    private final LicenseListener listener;

    public LicenseCheckTask(Context context, LicenseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected String[] doInBackground(Void... params) {
        try {
            URL url = new URL(context.getString(R.string.license_url) + "?package=" + URLEncoder.encode(context.getPackageName(), "UTF-8"));
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
                // readLine returns null at the end of the stream, so a one-line or empty answer
                // gives null entries rather than an exception.
                return new String[]{reader.readLine(), reader.readLine()};
            }
        } catch (IOException e) {
            return new String[]{"-1", e.getMessage()};
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        listener.onEnd(context.getPackageName(), result[0], result[1]);
    }
}
