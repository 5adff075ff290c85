/*
 * Robolectric tests drive MainActivity through its WebView clients, permission requests, scanner
 * results and back key, then check what it loaded, evaluated, toasted or started. A static
 * initializer starts a local HTTP server and routes every https URL opened in the JVM to it, so
 * the token POSTs made by MainActivity and WebService arrive in the shared posts queue. The shared
 * status field sets the reply code for all requests. The queue is never cleared, so a request left
 * over by one test would be seen by the next test that polls it.
 */
package br.com.talraro.r4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page MainActivity is expected to load at start, and the origin used for the geolocation
     * prompt and the cookie.
     */
    private static final String APP = "https://r4.app.shopdeals.example";
    // A API do r4 e simulada por um servidor local: toda URL https vai para ele, com o mesmo caminho
    private static final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it; a
     * test that changes it must set it back to 200, since every later test shares it.
     */
    private static volatile int status = 200;

    static {
        try {
            // Port 0 lets the system pick a free port, which is read back below and captured by
            // the stream handler.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Records method plus path and query, e.g. "POST /mensagem/set-token/7/refused",
                // the exact form the tests compare.
                posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
            int port = server.getAddress().getPort();
            // The factory can be set only once per JVM, and a second call throws an Error;
            // returning null for every protocol other than https leaves those on the built-in
            // handlers.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws java.io.IOException {
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static MainActivity start() {
        // setup() runs the activity through create, start and resume, so the WebView, permission
        // request and token fetch have already happened when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebViewClient client(MainActivity activity) {
        // Reads back the WebViewClient MainActivity installed, so tests call its callbacks
        // directly instead of loading real pages.
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * A main-frame GET with a gesture and no headers; the tests vary only the URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Sets what the shadow ConnectivityManager reports as the active network, which
     * DetectConnection reads: a connected Wi-Fi network for true, null for false, which makes it
     * answer false.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void startLoadsTheAppAsksLocationGrantsGeolocationAndTakesAToken() {
        MainActivity activity = start();
        assertEquals(APP, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[1]);
        boolean[] granted = {false};
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(APP,
                (origin, allow, retain) -> granted[0] = allow && origin.equals(APP));
        assertTrue(granted[0]);
        // The token field no longer holds blank_token once the already completed getToken Task has
        // been delivered.
        assertFalse(activity.newToken.equals("blank_token"));
    }

    @Test
    public void offlineShowsTheSplashToastsOnceAndRetriesUntilOnline() {
        setOnline(false);
        MainActivity activity = start();
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("file:///android_res/drawable/splash.jpg"));
        assertEquals("Sem acesso a Internet!", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper by 10 seconds runs any retries posted while offline; a null
        // last loaded URL shows none of them loaded the page.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        setOnline(true);
        // Once online, a retry within those 10 seconds loads APP, and the toast still counts only
        // once.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(APP, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(shadowOf(activity.webView).wasClearHistoryCalled());
        // History is cleared when a page finishes loading, not when the load starts.
        client(activity).onPageFinished(activity.webView, APP);
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
    }

    @Test
    public void linksOpenMapsStayInTheAppOrOpenAView() {
        MainActivity activity = start();
        WebViewClient client = client(activity);
        // A maps link is taken away from the WebView and opens the Maps activity by its explicit
        // class name.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://maps.google.com/?q=-23.5,-46.6")));
        assertEquals("com.google.android.maps.MapsActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clearNextStartedActivities();
        // A link under APP returns false so the WebView loads it itself, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(APP + "/ofertas")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Links to other hosts, and other schemes such as mailto, go out as ACTION_VIEW intents
        // carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/loja")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/loja", view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:loja@example.org")));
        assertEquals("mailto:loja@example.org", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void qrCodeScannedInScannerActivityFillsThePageField() throws Exception {
        MainActivity activity = start();
        // Camera permission and one registered camera let ScannerActivity open the camera under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("https://qrcode/cupom")));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        BarcodeView surface = scanner.findViewById(R.id.zxing_barcode_surface);
        assertTrue(surface instanceof CustomBarcodeView);
        assertTrue(surface.getParent() instanceof CustomCompoundBarcodeView);

        // Entrega ao BarcodeView um resultado decodificado, como faz o decodificador da camera
        Field field = BarcodeView.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        Result decoded = new Result("loja#ABC-123", null, null, BarcodeFormat.QR_CODE);
        Message.obtain((Handler) field.get(surface), R.id.zxing_decode_succeeded, new BarcodeResult(decoded, null)).sendToTarget();
        // Running the queued message delivers the result, and the scanner finishes itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());

        ShadowActivity result = shadowOf(scanner);
        // The scanner's result code and data go back to MainActivity under the intent that started
        // the scan.
        shadowOf(activity).receiveResult(scan, result.getResultCode(), result.getResultIntent());
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("document.querySelector(\"#cupom\")"));
        // From "loja#ABC-123" only the text after '#' is kept, giving "ABC-123".
        assertTrue(script.contains("field.value = \"ABC-123\";"));
        assertTrue(script.contains("dispatchEvent(new Event('change')); field.focus(); field.blur();"));
    }

    @Test
    public void scanResultWithoutHashKeepsDigitsAndACancelToasts() {
        MainActivity activity = start();
        client(activity).shouldOverrideUrlLoading(activity.webView, request("https://qrcode/cpf"));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Without a '#', only the digits are kept, so "CPF 123.456-78" gives "12345678".
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CPF 123.456-78"));
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("field.value = \"12345678\";"));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "loja#"));
        // "loja#" has nothing after the '#', and the last script still holds the earlier value, so
        // no new script was evaluated.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("field.value = \"12345678\";"));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Scan cancelado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushTokenIsPostedOnceWithTheSiteCookieAndKeptOn200() throws Exception {
        MainActivity activity = start();
        // The cookie's id, 42, becomes the path segment before the token in the POST.
        CookieManager.getInstance().setCookie(APP, "talraro-app-pessoa-id=42");
        client(activity).onLoadResource(activity.webView, APP + "/logo.png");
        // Loading an image posts nothing within 300 ms, while loading the /ofertas page posts the
        // token.
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS));
        client(activity).onLoadResource(activity.webView, APP + "/ofertas");
        assertEquals("POST /mensagem/set-token/42/" + activity.newToken, posts.poll(5, TimeUnit.SECONDS));
        // The token is saved on another thread after the 200 reply, so this waits up to 50 × 100
        // ms = 5 s for old_token to match.
        for (int i = 0; i < 50 && !activity.newToken.equals(activity.pref.getString("old_token", "")); i++) {
            Thread.sleep(100);
        }
        assertEquals(activity.newToken, activity.pref.getString("old_token", ""));
    }

    @Test
    public void webServiceSkipsAKeptTokenAndKeepsNoRefusedOne() throws Exception {
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("old_token", Context.MODE_PRIVATE);
        pref.edit().putString("old_token", "kept").apply();
        // run() is called on the test thread, so it finishes before the poll; a token equal to the
        // stored one sends no POST.
        new WebService(pref, "r4", "7", "kept").run();
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS));
        // With a 500 reply the POST is still made but the token is not stored; status goes back to
        // 200 straight away, since every later test shares it.
        status = 500;
        new WebService(pref, "r4", "7", "refused").run();
        status = 200;
        assertEquals("POST /mensagem/set-token/7/refused", posts.poll(5, TimeUnit.SECONDS));
        assertEquals("kept", pref.getString("old_token", ""));
    }

    @Test
    public void backKeyGoesBackOrFinishes() {
        MainActivity activity = start();
        // With two history entries, the first back key press goes back one entry; with one entry
        // left, the second press finishes the activity, and both calls return true.
        shadowOf(activity.webView).pushEntryToHistory(APP);
        shadowOf(activity.webView).pushEntryToHistory(APP + "/ofertas");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }
}
