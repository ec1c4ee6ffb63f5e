/*
 * Calls the Qummute web service for the member's session; an HTTP error or any other failure goes
 * to onDownloadFailed.
 */
package com.peldaria.qummute.model;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class WebService {

    /**
     * Both callbacks run on the worker thread started below, not on the caller's thread. If
     * onDownloadComplete throws, the catch passes that exception to onDownloadFailed.
     */
    public interface DownloadListener {
        void onDownloadComplete(String xml);

        void onDownloadFailed(Exception ex);
    }

    private final Context context;
    private DownloadListener downloadListener;

    public WebService(Context context) {
        this.context = context;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    // No call passes query, headers, synchronous or listener yet, so they are not used
    public void callQummuteWebservice(String path, String method, String query, Map<String, String> postData,
            Map<String, String> headers, boolean synchronous, DownloadListener listener) {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("User Default Key Webservice URL", null);
        String session = User.get(context).getSession();

        new Thread(() -> {
            try {
                // No address set fails like an unreachable server
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod(method);
                if (session != null) {
                    connection.setRequestProperty("Cookie", "session=" + session);
                }
                if (postData != null) {
                    // Uri.Builder percent-encodes each pair into a body such as
                    // client=3&token=token-1. setDoOutput must come before getOutputStream, and
                    // the body must be written before getInputStream sends the request.
                    Uri.Builder form = new Uri.Builder();
                    postData.forEach(form::appendQueryParameter);
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(form.build().getEncodedQuery().getBytes(UTF_8));
                }
                // getInputStream throws on an error status such as 401, which is how HTTP errors
                // reach onDownloadFailed.
                downloadListener.onDownloadComplete(new String(connection.getInputStream().readAllBytes(), UTF_8));
            }
            catch (Exception ex) {
                downloadListener.onDownloadFailed(ex);
            }
        }).start();
    }

}
