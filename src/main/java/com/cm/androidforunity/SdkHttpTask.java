/*
 * Runs one GET on a background thread and passes the body to a SdkHttpListener on the main thread.
 * doGet must set the listener before execute. An IOException yields null, and an empty body yields
 * an empty string.
 */
package com.cm.androidforunity;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/*
 *  在后台执行GET请求，在主线程回调结果
 */
public class SdkHttpTask extends AsyncTask<String, Void, String> {

    private SdkHttpListener listener;

    public SdkHttpTask(Context context) {
    }

    //发起GET请求
    public void doGet(SdkHttpListener listener, String url) {
        this.listener = listener;
        execute(url);
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // The \\A delimiter matches only at the start of input, so next() returns the
                // whole stream as one token; hasNext is false for an empty body.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            //请求失败
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onResponse(s);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
