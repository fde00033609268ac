/*
 * Shows a website in a full-screen WebView and routes what the page cannot do by itself through
 * Android. Main-frame navigations are filtered by host: the site's domain, its subdomains and
 * about: pages stay inside, while other links, downloads and intent: URLs go to other apps. The
 * file chooser and the camera/microphone prompt park their state in fileCallback and pendingMedia
 * until the system replies, and onDestroy answers whichever is still open. Load errors and
 * repeated blank pages show the offline view, whose retry button rebuilds the WebView when needed.
 * onCreate must run first, since it fills the view fields and creates the WebView.
 */
package com.alvatro.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A thin native shell around the game site.
 *
 * <p>The whole experience is the website, running in a WebView that fills the
 * screen. The shell handles file choosing, camera and microphone requests, the
 * Android back gesture, and links that leave the site.
 */
public class MainActivity extends ComponentActivity {

    /**
     * Compared against lowercased hosts; isOurHost also accepts any subdomain, while isOurOrigin
     * for camera and microphone accepts only the bare domain and its www host.
     */
    private static final String DOMAIN = "game-site.example";
    /**
     * ARGB colour shared by both system bars and, once a page is visible, the WebView background.
     */
    private static final int BACKGROUND = 0xFF101015;

    /**
     * Read from resources in onCreate; every reload fallback and renderer rebuild loads this URL.
     */
    private String launchUrl;

    private WebView webView;
    private View offline;
    private TextView offlineTitle;
    private TextView offlineText;
    private FrameLayout root;

    /**
     * Set by a main-frame error and cleared when the next page starts; while true, onPageFinished
     * and ensureSiteLoaded leave the offline screen alone.
     */
    private boolean pageFailed;
    /**
     * Allows a single automatic reload after a blank finished page; reset by any page that
     * finishes with a real URL.
     */
    private boolean blankRecovered;

    /**
     * The page's open chooser callback; each one is answered once, with the picked files or with
     * null.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * At most one media request waits on the system permission dialog; others arriving meanwhile
     * are denied.
     */
    private PermissionRequest pendingMedia;

    private final ActivityResultLauncher<Intent> pickFile = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            // Nothing to answer when the callback was already cleared.
            if (fileCallback == null) return;
            // parseResult maps the activity result to the Uri array the page expects, or to null
            // when the picker was cancelled.
            fileCallback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
            fileCallback = null;
        }
    );

    private final ActivityResultLauncher<String[]> askMedia = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
        grants -> {
            // The field is cleared before answering so a new request can be accepted; answerMedia
            // rechecks each permission itself, so the grants map is not read.
            PermissionRequest request = pendingMedia;
            pendingMedia = null;
            if (request != null) answerMedia(request);
        }
    );

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        // Both bars use dark styles on BACKGROUND, and this runs before setContentView so the
        // window draws behind them from the start.
        EdgeToEdge.enable(this,
            SystemBarStyle.dark(BACKGROUND),
            SystemBarStyle.dark(BACKGROUND));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        launchUrl = getString(R.string.launch_url);
        root = findViewById(R.id.root);
        offline = findViewById(R.id.offline);
        offlineTitle = findViewById(R.id.offline_title);
        offlineText = findViewById(R.id.offline_text);
        findViewById(R.id.retry).setOnClickListener(v -> retry());

        // Keep our pixels clear of the status bar, the gesture bar and any cutout.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // ime is included so the open keyboard also pads the root and keeps page inputs above
            // it.
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // CONSUMED stops the children, the WebView included, from receiving the same insets
            // again.
            return WindowInsetsCompat.CONSUMED;
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first walks the WebView's history.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // With no history, this callback is disabled for one dispatch so the default
                    // back handling runs, then re-enabled for the next press.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // On failure createWebView has already shown the missing-WebView message.
        if (createWebView()) {
            webView.loadUrl(launchUrl);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent's data is not loaded; the call only repairs a blank page.
        setIntent(intent);
        ensureSiteLoaded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureSiteLoaded();
    }

    /**
     * When the site is not visible at all and no error is shown, load it again.
     */
    private void ensureSiteLoaded() {
        // Failed loads and a visible offline screen are left for the user to retry rather than
        // reloaded behind their back.
        if (webView == null || pageFailed) return;
        if (offline.getVisibility() == View.VISIBLE) return;
        // Example: returning to the app while the WebView shows about:blank loads launchUrl again.
        if (isBlank(webView.getUrl())) {
            webView.loadUrl(launchUrl);
        }
    }

    private static boolean isBlank(String url) {
        // Null covers a WebView that has loaded nothing yet.
        return url == null || url.isEmpty() || "about:blank".equals(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Writes cookies to storage so a login survives the process being killed in the
            // background; any runtime failure is ignored so pausing never crashes.
            CookieManager.getInstance().flush();
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Open callbacks are answered before the WebView is destroyed so none is left pending.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = null;

        if (pendingMedia != null) denyQuietly(pendingMedia);
        pendingMedia = null;

        destroyWebView();
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private boolean createWebView() {
        try {
            WebView view = new WebView(this);

            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            // Lets the page start sound and video without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
            // An https page may not load http subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            // With multiple windows off, target=_blank links and window.open load in this same
            // view and so pass through shouldOverrideUrlLoading.
            settings.setSupportMultipleWindows(false);
            settings.setAllowFileAccess(false);
            // The site sees the default agent followed by an app marker, VERSION_NAME and
            // "Android".
            settings.setUserAgentString(settings.getUserAgentString() + " OmertaApp/" + BuildConfig.VERSION_NAME + " Android");

            CookieManager cookies = CookieManager.getInstance();
            cookies.setAcceptCookie(true);
            cookies.setAcceptThirdPartyCookies(view, true);

            // Transparent until onPageCommitVisible so the WebView's default white does not flash
            // before the first frame.
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setWebViewClient(new Client());
            view.setWebChromeClient(new Chrome());
            // Downloads are not saved here; the URL is handed to openExternal.
            view.setDownloadListener((url, userAgent, disposition, mediaType, length) -> openExternal(url));

            // Index 0 places the WebView beneath every child already in root, so those, such as
            // the offline view, draw over it.
            root.addView(view, 0,
                new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Assigned only after every step succeeded, so the field stays null whenever building
            // fails.
            webView = view;
            return true;
        } catch (RuntimeException missingWebView) {
            // The Android System WebView is missing or disabled. Say so plainly.
            webView = null;
            showOffline(R.string.webview_missing, 0);
            return false;
        }
    }

    private void destroyWebView() {
        // The field is cleared before destroy so callbacks from the dying view fail the view ==
        // webView checks and are ignored.
        WebView view = webView;
        if (view == null) return;
        webView = null;
        root.removeView(view);
        try {
            view.destroy();
        } catch (RuntimeException ignored) {
        }
    }

    private void retry() {
        hideOffline();
        // A missing WebView is built again; if that fails createWebView shows its message and
        // retry stops there.
        if (webView == null && !createWebView()) return;
        String current = webView.getUrl();
        // Reload keeps the user's page; a null or non-http URL such as about:blank falls back to
        // launchUrl.
        if (current != null && current.startsWith("http")) {
            webView.reload();
        } else {
            webView.loadUrl(launchUrl);
        }
    }

    /**
     * title and text are string resource ids; text 0 means title only and hides the text view.
     */
    private void showOffline(int title, int text) {
        offlineTitle.setText(title);
        offlineText.setVisibility(text == 0 ? View.GONE : View.VISIBLE);
        if (text != 0) offlineText.setText(text);
        offline.setVisibility(View.VISIBLE);
    }

    private void hideOffline() {
        offline.setVisibility(View.GONE);
    }

    // ---- Navigation rules ----

    /** Whether the host is the site's domain or one of its subdomains. */
    private static boolean isOurHost(String host) {
        if (host == null) return false;
        // ROOT locale keeps lowercasing independent of the device language; a host that merely
        // ends with DOMAIN's text without the dot, such as "my" + DOMAIN, is rejected.
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(DOMAIN) || host.endsWith("." + DOMAIN);
    }

    /**
     * Decides whether a navigation stays inside the shell. Outside links are
     * handed to another app; the shell only displays our own site.
     *
     * @return true when the caller should cancel the navigation.
     */
    private boolean openOutside(Uri uri) {
        // A null scheme becomes "", which matches no rule below and is sent outside.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);

        if ((scheme.equals("https") || scheme.equals("http")) && isOurHost(uri.getHost())) {
            return false; // the site itself - keep it in the shell
        }

        if (scheme.equals("about")) {
            return false; // about: pages stay in the shell
        }

        // Everything else, such as other hosts, mailto:, tel: or intent:, goes to another app and
        // the WebView navigation is cancelled.
        openExternal(uri.toString());
        return true;
    }

    private void openExternal(String url) {
        try {
            // Case-insensitive test of the first seven characters against "intent:".
            if (url.regionMatches(true, 0, "intent:", 0, 7)) {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // BROWSABLE plus the cleared component and selector limit the page's intent to
                // activities that accept browsable links, never a named component.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Read before startActivity; used only when no app handles the intent.
                String fallback = intent.getStringExtra("browser_fallback_url");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException missing) {
                    // An http fallback on our host makes openOutside return false and loads in the
                    // WebView; any other host is opened externally by openOutside; a non-http or
                    // absent fallback rethrows into the toast.
                    if (fallback != null && fallback.startsWith("http")) {
                        if (!openOutside(Uri.parse(fallback))) {
                            if (webView != null) webView.loadUrl(fallback);
                        }
                    } else {
                        throw missing;
                    }
                }
                return;
            }
            // Plain URLs go to whatever app handles ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // Covers every failure here, including no handling app and a malformed intent URI.
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations are never filtered; only top-level ones.
            if (!request.isForMainFrame()) return false;
            return openOutside(request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // An error for the new page arrives later through onReceivedError and sets the flag
            // again.
            pageFailed = false;
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // The page has painted, so the transparent background is swapped for BACKGROUND.
            view.setBackgroundColor(BACKGROUND);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After a main-frame error the offline screen stays up.
            if (pageFailed) return;
            if (!isBlank(url)) {
                blankRecovered = false;
                hideOffline();
            } else if (view == webView) {
                // A blank page after loading: retry once, then show the offline screen.
                if (!blankRecovered) {
                    blankRecovered = true;
                    view.loadUrl(launchUrl);
                } else {
                    showOffline(R.string.offline_title, R.string.offline_text);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failed subresources such as images or scripts do not count as an offline page.
            if (!request.isForMainFrame()) return;
            pageFailed = true;
            showOffline(R.string.offline_title, R.string.offline_text);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Only the live view is rebuilt; a stale view's crash is ignored.
            if (view == webView) {
                destroyWebView();
                if (createWebView()) webView.loadUrl(launchUrl);
            }
            // Returning true keeps the app alive when a crash is inside the renderer.
            return true;
        }
    }

    private class Chrome extends WebChromeClient {

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            onMediaRequest(request);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Dropping the reference lets the next request ask the system; when the dialog for the
            // cancelled one returns, pendingMedia is null or newer and this request is not
            // answered.
            if (request == pendingMedia) pendingMedia = null;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            // An earlier chooser still open is cancelled before the new callback is stored.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;

            try {
                pickFile.launch(params.createIntent());
            } catch (RuntimeException noPicker) {
                fileCallback = null;
                callback.onReceiveValue(null);
                Toast.makeText(MainActivity.this, R.string.no_app, Toast.LENGTH_SHORT).show();
            }
            // true tells the WebView this code now owns the callback and will answer it.
            return true;
        }

        // Popup windows are never opened.
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                Message resultMsg) {
            // false reports that no window was created.
            return false;
        }
    }

    // ---- Camera and microphone ----

    private static String permissionFor(String mediaResource) {
        // Any other resource maps to null and is never granted.
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(mediaResource)) {
            return Manifest.permission.CAMERA;
        }
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(mediaResource)) {
            return Manifest.permission.RECORD_AUDIO;
        }
        return null;
    }

    private static boolean isOurOrigin(Uri origin) {
        if (origin == null || !"https".equals(origin.getScheme())) return false;
        String host = origin.getHost();
        return DOMAIN.equals(host) || ("www." + DOMAIN).equals(host);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void onMediaRequest(PermissionRequest request) {
        if (!isOurOrigin(request.getOrigin())) {
            denyQuietly(request);
            return;
        }

        // Only permissions not yet held are collected.
        List<String> needed = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = permissionFor(resource);
            if (permission != null && !granted(permission)) needed.add(permission);
        }

        // Everything already held: answer at once without a dialog.
        if (needed.isEmpty()) {
            answerMedia(request);
            return;
        }
        // A request is already waiting on the dialog, so this newer one is denied.
        if (pendingMedia != null) {
            denyQuietly(request);
            return;
        }
        pendingMedia = request;
        askMedia.launch(needed.toArray(new String[0]));
    }

    private void answerMedia(PermissionRequest request) {
        // Only resources whose permission is held now are granted; with camera granted and
        // microphone refused, just video capture is allowed.
        List<String> allowed = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = permissionFor(resource);
            if (permission != null && granted(permission)) allowed.add(resource);
        }
        if (allowed.isEmpty()) {
            denyQuietly(request);
        } else {
            try {
                request.grant(allowed.toArray(new String[0]));
            } catch (RuntimeException alreadyDone) {
                // The request can only be answered once.
            }
        }
    }

    private static void denyQuietly(PermissionRequest request) {
        try {
            // A request answered earlier throws here, which is ignored.
            request.deny();
        } catch (RuntimeException alreadyDone) {
        }
    }
}
