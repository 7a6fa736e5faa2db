/*
 * Robolectric tests that drive MainActivity through the WebView held by its bridge. start() sets a
 * fake WebView package, builds the activity through its lifecycle and keeps the WebView. Each test
 * then reads the last URL passed to loadUrl from the WebView shadow, calls the installed
 * WebViewClient or WebChromeClient directly, or inspects the permission requests and outgoing
 * intents recorded by the activity shadow. The helpers request and decide build minimal fake
 * WebResourceRequest and PermissionRequest objects for those calls.
 */
package it.welmelix.flowone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    private void start() {
        // The device's WebView package, which the bridge checks before loading.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start and resume, so whatever URL it loads
        // on startup is recorded before get returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startLoadsAppUrl() {
        start();
        System.out.println("MainActivity WebView loaded " + loaded());
        assertEquals("http://localhost:8080/one-driver", loaded());
    }

    @Test
    public void navigationOutsideAllowedPathsGoesToOneDriver() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A false return loads nothing new through loadUrl, so the last loaded URL is still the
        // startup one.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://localhost:8080/login")));
        assertEquals("http://localhost:8080/one-driver", loaded());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://localhost:8443/admin")));
        // The redirect keeps the requested port, here 8443, and replaces only the path.
        assertEquals("http://localhost:8443/one-driver", loaded());
        // The String overload of shouldOverrideUrlLoading is checked alongside the
        // WebResourceRequest overload.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/api/x"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:80/admin"));
        // The default port 80 does not appear in the reloaded URL.
        assertEquals("http://localhost/one-driver", loaded());
        // Other sites and mail links open in another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://h/admin")));
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // intent started by the mail link.
        assertEquals("https://h/admin", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b"));
        assertEquals("mailto:a@b", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("http://localhost/one-driver", loaded());
    }

    @Test
    public void webPermissionsOnlyForAppOrigin() {
        start();
        // Scheme and host in upper case are still granted, so the origin match must ignore case.
        assertEquals("granted", decide("HTTP://LOCALHOST:8080"));
        assertEquals("denied", decide("http://localhost:8081"));
        assertEquals("denied", decide("http://other:8080"));
        // A request with no origin is denied rather than failing.
        assertEquals("denied", decide(null));
    }

    @Test
    public void startAsksForRecordAudioOnlyWhenMissing() {
        start();
        // The expected request code is 7301.
        assertEquals(7301, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A second start builds a new activity, and shadowOf(activity) then refers to that one.
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private String decide(String origin) {
        String[] asked = { PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE };
        // A one-element array lets the anonymous PermissionRequest record its outcome.
        String[] result = { "none" };
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return origin == null ? null : Uri.parse(origin); }
            public String[] getResources() { return asked; }
            // Identity, not content, is compared: only granting the very array that was asked for
            // counts as granted, while any other array counts as partial.
            public void grant(String[] resources) { result[0] = resources == asked ? "granted" : "partial"; }
            public void deny() { result[0] = "denied"; }
        });
        // Runs any work posted to the main looper so that a grant or deny made asynchronously is
        // recorded before the result is read.
        ShadowLooper.idleMainLooper();
        return result[0];
    }
}
