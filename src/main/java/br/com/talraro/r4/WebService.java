/*
 * Background thread that registers a messaging token for a client by sending a POST with the host
 * prefix, client id and token in the URL path. The call is skipped when the token equals the one
 * last stored in preferences, and the token is stored only after an HTTP 200, so a failed post is
 * tried again on a later run.
 */
package br.com.talraro.r4;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebService extends Thread {
    private String newToken;
    private String hostApp;
    private String idClient;
    private final SharedPreferences pref;

    public WebService(SharedPreferences pref, String hostApp, String idClient, String newToken) {
        this.pref = pref;
        this.hostApp = hostApp;
        this.idClient = idClient;
        this.newToken = newToken;
    }

    @Override
    public void run() {
        // When nothing is stored and newToken is still "blank_token", the two match and nothing is
        // sent.
        String oldToken = pref.getString("old_token", "blank_token");

        if (newToken.equals(oldToken)) {
            return;
        }

        try {
            URL url = new URL("https://" + hostApp + ".api.shopdeals.example/mensagem/set-token/" + idClient + "/" + newToken);
            HttpURLConnection connect = (HttpURLConnection) url.openConnection();
            connect.setRequestMethod("POST");
            connect.setRequestProperty("Connection", "keep-alive");
            connect.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // No body is written; the request goes out with an empty body, and getResponseCode
            // waits for the reply.
            connect.connect();
            if (connect.getResponseCode() == 200) {
                pref.edit().putString("old_token", newToken).apply();
            }
            connect.disconnect();
        } catch (IOException e) {
            // Failures are only logged, and the stored token stays unchanged.
            e.printStackTrace();
        }
    }

}
