/*
 * Hosts the app's web content in a Capacitor bridge activity and restricts it each time the
 * activity starts. Top-level navigations on the app's scheme and host are checked by path, and
 * disallowed ones are replaced by the /one-driver page on the same scheme, host and port; the
 * bridge opens any other target in another app. Web permission requests,
 * such as microphone capture, are granted only to pages whose origin matches the bridge's app URL.
 * The Android microphone permission is requested up front so that a granted capture can work.
 */
package it.welmelix.flowone;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    /**
     * Request code sent with the RECORD_AUDIO runtime prompt.
     */
    private static final int REQ_RECORD_AUDIO = 7301;

    @Override
    public void onStart() {
        // onStart runs on every return to the foreground, so both clients are reinstalled and the
        // prompt repeats while the permission is still missing.
        super.onStart();
        if (bridge != null && bridge.getWebView() != null) {
            final Bridge b = this.bridge;
            // Keep top-level navigations on the app's host inside the allowed paths; anything
            // else there is redirected to /one-driver on the same host.
            bridge.getWebView().setWebViewClient(new BridgeWebViewClient(b) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The request-based overload was added in API 24. Older devices call the
                    // String overload below instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                    Uri uri = request.getUrl();
                    if (uri == null) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                    if (!isAppHost(b, uri) || isAllowedTopLevelNavigation(uri)) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                    // Loads the fallback page itself and returns true, which cancels the original
                    // navigation.
                    view.loadUrl(buildOneDriverRoot(uri));
                    return true;
                }

                @Override
                @Deprecated
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url == null) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    Uri uri = Uri.parse(url);
                    if (!isAppHost(b, uri) || isAllowedTopLevelNavigation(uri)) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    view.loadUrl(buildOneDriverRoot(uri));
                    return true;
                }
            });
            bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(b) {
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // The decision runs on the UI thread. A null request is never answered.
                    runOnUiThread(() -> {
                        if (request != null) {
                            if (isAppOrigin(b, request.getOrigin())) {
                                // Grants every resource the page asked for, not just audio.
                                request.grant(request.getResources());
                            } else {
                                request.deny();
                            }
                        }
                    });
                }
            });
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, REQ_RECORD_AUDIO);
            }
        }
    }

    /**
     * Same origin means a case-insensitive match on scheme and host plus an equal effective port.
     * A null origin or a null app URL counts as foreign.
     */
    private static boolean isAppOrigin(Bridge bridge, Uri origin) {
        String appUrl = bridge.getAppUrl();
        if (origin == null || appUrl == null) return false;
        Uri app = Uri.parse(appUrl);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(app.getScheme())
            && origin.getHost() != null && origin.getHost().equalsIgnoreCase(app.getHost())
            && effectivePort(origin) == effectivePort(app);
    }

    /**
     * Scheme and host as in isAppOrigin, on any port: the targets that the bridge loads itself.
     */
    private static boolean isAppHost(Bridge bridge, Uri uri) {
        Uri app = Uri.parse(bridge.getAppUrl());
        return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(app.getScheme())
            && uri.getHost() != null && uri.getHost().equalsIgnoreCase(app.getHost());
    }

    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port > 0) return port;
        if ("https".equalsIgnoreCase(uri.getScheme())) return 443;
        if ("http".equalsIgnoreCase(uri.getScheme())) return 80;
        return port;
    }

    /**
     * Only the path is tested, never the scheme or host. Most checks are prefix matches, so
     * /loginx also passes. A null path becomes empty and is rejected.
     */
    private static boolean isAllowedTopLevelNavigation(Uri uri) {
        String path = uri.getPath() != null ? uri.getPath() : "";
        if (path.startsWith("/one-driver")) return true;
        if (path.startsWith("/api/")) return true;
        if (path.startsWith("/static/")) return true;
        if (path.startsWith("/app2/static/")) return true;
        if ("/iCarry_Flow_favicon.png".equals(path) || "/icarry-logo.png".equals(path)) return true;
        if (path.startsWith("/account")) return true;
        if (path.startsWith("/set-locale/")) return true;
        if (path.startsWith("/register")) return true;
        if (path.startsWith("/login")) return true;
        if (path.startsWith("/eula")) return true;
        if (path.startsWith("/demo/flow-one")) return true;
        return false;
    }

    private static String buildOneDriverRoot(Uri uri) {
        String scheme = uri.getScheme() != null ? uri.getScheme() : "https";
        String host = uri.getHost() != null ? uri.getHost() : "";
        int port = uri.getPort();
        if (port <= 0 || port == 443 || port == 80) {
            return scheme + "://" + host + "/one-driver";
        }
        return scheme + "://" + host + ":" + port + "/one-driver";
    }
}
