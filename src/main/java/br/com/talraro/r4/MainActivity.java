/*
 * Hosts one WebView that shows the remote site, falling back to a local splash page and retrying
 * every 10 seconds while offline. A Firebase messaging token is fetched asynchronously into
 * newToken; once it has arrived, onLoadResource calls sendTokenServer, which reads the client id
 * from a site cookie and starts a WebService thread to register the token. WebViewDelegate routes
 * links: map hosts open the maps app, "qrcode" hosts start a scanner, the own site stays in the
 * WebView, and anything else opens externally. idCampo carries the target field from the link to
 * onActivityResult, and clearHistory carries the retry flag to onPageFinished.
 */
package br.com.talraro.r4;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_SCAN = 1;
    /**
     * Passed to WebService, which uses it as the subdomain prefix of the API host.
     */
    private static final String hostApp = "r4";

    WebView webView;
    SharedPreferences pref;
    /**
     * Sentinel meaning no token yet; onLoadResource skips registration while it holds, and
     * WebService uses the same string as its stored default.
     */
    String newToken = "blank_token";
    /**
     * Stays empty until a cookie is parsed; once non-empty, onLoadResource no longer calls
     * sendTokenServer for the life of this activity.
     */
    String idClient = "";
    /**
     * Runs the offline retries; onDestroy drops anything still pending.
     */
    final Handler handler = new Handler();
    /**
     * Set true only by an online load reached through a retry, so the splash entry can be removed
     * from the back history once that page finishes.
     */
    Boolean clearHistory = false;
    /**
     * Id of the page element to fill with the next scan result, written by
     * shouldOverrideUrlLoading and read by onActivityResult.
     */
    String idCampo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FirebaseApp.initializeApp(this.getApplicationContext());
        // The same preferences file holds the key "old_token" that WebService reads and writes.
        pref = getSharedPreferences("old_token", MODE_PRIVATE);

        // Built with the application context and set as the content view below, replacing the
        // layout set above.
        webView = new WebView(this.getApplicationContext());
        loadURLWebView(false);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setContentView(webView);
        webView.setBackgroundColor(Color.BLACK);
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                0
        );

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewDelegate());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissions.Callback callback) {
                // Grants every origin's request and asks for the grant to be retained.
                callback.invoke(origin, true, true);
            }
        });

        // If the task fails, newToken keeps "blank_token", so no registration is ever attempted.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }
            newToken = task.getResult();
        });
    }


    @Override
    protected void onDestroy() {
        // Without this, a queued retry could reload the WebView after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The first call passes false and shows the toast; retries pass true, so the toast is not
     * repeated every 10 seconds.
     */
    private void loadURLWebView(Boolean clearHistory) {
        if (!DetectConnection.checkInternetConnection(this.getApplicationContext())) {
            webView.loadDataWithBaseURL("", "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{width:100%;} </style></head><body> <img src=\"file:///android_res/drawable/splash.jpg\"> </body></html>", "text/html", "utf-8", "");
            if (!clearHistory) {
                Toast.makeText(this.getApplicationContext(), "Sem acesso a Internet!", Toast.LENGTH_SHORT).show();
            }
            // Reschedules itself every 10000 ms until the connection check passes.
            handler.postDelayed(() -> loadURLWebView(true), 10000);
        } else {
            this.clearHistory = clearHistory;
            webView.loadUrl("https://r4.app.shopdeals.example");
        }
    }

    private void sendTokenServer() {
        try {
            CookieManager manager = CookieManager.getInstance();
            if (manager != null) {
                String cookie = manager.getCookie("https://r4.app.shopdeals.example");

                if (cookie != null && cookie.length() > 0) {
                    // Pairs after the first keep a leading space, which contains() tolerates.
                    for (String rawCookieNameAndValue : cookie.split(";")) {
                        if (rawCookieNameAndValue.contains("talraro-app-pessoa-id")) {
                            // A pair with no '=' makes index 1 throw, which the surrounding catch
                            // absorbs, leaving idClient unchanged.
                            String[] rawCookieParts = rawCookieNameAndValue.split("=");
                            idClient = rawCookieParts[1];
                            break;
                        }
                    }

                    if (!idClient.isEmpty()) {
                        new WebService(pref, hostApp, idClient, newToken).start();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back walks the WebView history first and finishes the activity only when there is none.
        try {
            if (event != null) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return super.onKeyDown(keyCode, event);
    }

    private class WebViewDelegate extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
            // A null host becomes empty, so every host test fails and the link opens externally.
            String host = request.getUrl().getHost();
            if (host == null) {
                host = "";
            }
            // Reset on every navigation so a stale id is never reused by a later scan.
            idCampo = "";
            if (host.contains("maps.google.com")) {
                Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                mapsIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(mapsIntent);
                return true;
            } else if (host.contains("qrcode")) {
                // O id do campo a preencher vem no primeiro segmento do caminho da URL
                idCampo = request.getUrl().toString().split("/")[3];
                readQRCode();
                return true;
            } else if (host.contains("app.shopdeals")) {
                // Returning false lets the WebView load the site's own pages itself.
                return false;
            }

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
            startActivity(i);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

            // Image and script loads are skipped, so cookie parsing runs on other resources, only
            // after the token has arrived and before a client id is known.
            if (idClient.isEmpty() &&
                    !newToken.equals("blank_token") &&
                    !url.endsWith(".jpeg") &&
                    !url.endsWith(".jpg") &&
                    !url.endsWith(".png") &&
                    !url.endsWith(".js")) {
                sendTokenServer();
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Done once after a retry page loads, so back does not return to the splash page.
            if (clearHistory) {
                clearHistory = false;
                webView.clearHistory();
            }
        }
    }

    private void readQRCode() {
        // The scan runs in ScannerActivity, and its result returns through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
        integrator.setPrompt("Escaneie o QRCode");
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setCaptureActivity(ScannerActivity.class);
        // This later call overrides the earlier false, so the orientation ends up locked.
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for results that did not come from the scanner, and those go to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(MainActivity.this, "Scan cancelado", Toast.LENGTH_LONG).show();
            } else {
                String conteudoResult = "";
                // With '#', keeps the text between the first and second '#': "ab#123#x" gives
                // "123", and "ab#" gives "" so nothing is injected. Without '#', keeps only
                // digits: "12.345-6" gives "123456".
                if (result.getContents().contains("#")) {
                    conteudoResult = result.getContents().split("#", -1)[1];
                } else {
                    conteudoResult = result.getContents().replaceAll("[\\D]", "");
                }

                if (!conteudoResult.isEmpty()) {
                    // JSONObject.quote turns the id and the value into valid JavaScript string
                    // literals; the change event and focus/blur let the page's listeners react. If
                    // no element matches, field is null and the script fails inside the page.
                    String script = "var field = document.querySelector(" + JSONObject.quote("#" + idCampo) + "); ";
                    script += " field.value = " + JSONObject.quote(conteudoResult) + ";";
                    script += " field.dispatchEvent(new Event('change')); field.focus(); field.blur();";
                    webView.evaluateJavascript(script, null);
                }

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
