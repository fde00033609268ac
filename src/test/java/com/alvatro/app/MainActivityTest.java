/*
 * Robolectric tests that drive MainActivity through its WebView's client callbacks and check the
 * intents, toasts, views and page answers that come back. start() launches the activity through
 * the package's launcher intent before every test. The helpers pull the WebView out of the root
 * layout, build fake requests, file choosers and media requests, and answer the pickers and
 * permission dialogs that the activity starts for result. Robolectric's shadows record loaded
 * URLs, started intents and toasts, so each assertion reads back what the activity did. Tests that
 * start intents pop them in order.
 */
package com.alvatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the activity is expected to load first. Its host is the domain that the link and
     * media checks below treat as the site.
     */
    private static final String LAUNCH = "https://game-site.example/";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // The activity is launched by resolving the app's own launcher intent, so the test also
        // fails if the manifest stops naming MainActivity as the launcher entry; setup() runs
        // create, start and resume, so each test begins with a visible activity.
        app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    // ---- Helpers ----

    private WebView webView() {
        // The WebView is expected to be child 0 of root, with the offline screen as the other
        // child (the launch test asserts exactly 2 children); after a WebView is replaced, this
        // still finds the current one.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.root)).getChildAt(0);
    }

    private ShadowWebView web() {
        return shadowOf(webView());
    }

    private View offline() {
        return activity.findViewById(R.id.offline);
    }

    private boolean stays(String url, boolean mainFrame) {
        // True means the client did not override the load, so the WebView keeps the URL itself;
        // false means the activity handled it, usually by starting another app.
        return !web().getWebViewClient().shouldOverrideUrlLoading(webView(), request(url, mainFrame));
    }

    private Intent started() {
        // Each call pops one recorded intent, so null means nothing was started since the previous
        // call.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Every fake request is a GET with a user gesture and no redirect; only the URL and the
     * main-frame flag vary between tests.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Records each answer the page gets from a file chooser. */
    private static class Page implements ValueCallback<Uri[]> {
        /**
         * One entry per callback call: its size shows how often the page was answered, and a null
         * entry is a cancel.
         */
        final List<Uri[]> answers = new ArrayList<>();
        public void onReceiveValue(Uri[] value) { answers.add(value); }
    }

    private boolean choose(Page page) {
        // Returns the client's answer; true means the client took the callback and will answer it
        // later, after the picker it starts for result returns.
        return web().getWebChromeClient().onShowFileChooser(webView(), page,
            new WebChromeClient.FileChooserParams() {
                public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
                public int getMode() { return MODE_OPEN_MULTIPLE; }
                public String[] getAcceptTypes() { return new String[0]; }
                public boolean isCaptureEnabled() { return false; }
                public CharSequence getTitle() { return null; }
                public String getFilenameHint() { return null; }
            });
    }

    private void pick(int resultCode, Intent data) {
        // Pops the next activity started for result, which must be the picker, and delivers the
        // result to it, so the activity's result handling runs as it would on a device.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
    }

    /** A page's camera or microphone request, recording how it was answered. */
    private static class Media extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Media(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
        /**
         * A request with neither a grant nor a deny is still pending with the activity.
         */
        boolean unanswered() { return granted == null && !denied; }
    }

    private void askMedia(Media request) {
        web().getWebChromeClient().onPermissionRequest(request);
    }

    /** The user answers the system permission dialog. */
    private void answerDialog(boolean allow) {
        // Robolectric models the permission dialog as an activity started for result that carries
        // the asked names, so the same answer is filled in for every name.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application before delivering the result makes later permission
        // checks see the permissions as held, which is why the second media request in the camera
        // test is granted without a dialog.
        if (allow) shadowOf(app).grantPermissions(asked);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    // ---- Job 1: launch and show the site ----

    @Test
    public void launchShowsTheSiteEdgeToEdge() {
        assertEquals(LAUNCH, web().getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue(webView().getSettings().getDomStorageEnabled());
        assertTrue(webView().getSettings().getUserAgentString()
            .endsWith("/" + BuildConfig.VERSION_NAME + " Android"));
        assertEquals(View.GONE, offline().getVisibility());
        assertEquals(2, ((FrameLayout) activity.findViewById(R.id.root)).getChildCount());

        // The background stays transparent until the first page commits, then becomes a fixed
        // opaque colour.
        assertEquals(Color.TRANSPARENT, web().getBackgroundColor());
        web().getWebViewClient().onPageCommitVisible(webView(), LAUNCH);
        assertEquals(0xFF101015, web().getBackgroundColor());

        View root = activity.findViewById(R.id.root);
        // System bars give top 40 and bottom 20 and the keyboard gives bottom 300; the expected
        // bottom padding of 300 keeps the page above the keyboard rather than only above the
        // navigation bar.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build());
        assertEquals(40, root.getPaddingTop());
        assertEquals(300, root.getPaddingBottom());
    }

    // ---- Job 2: site links stay, other links leave ----

    @Test
    public void siteLinksStayAndOtherLinksOpenInAnotherApp() {
        assertTrue(stays("https://game-site.example/play", true));
        assertNull(started());

        assertFalse(stays("https://news.example/story", true));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/story", view.getDataString());

        // A sub-frame load is never overridden even when it is off the site.
        assertTrue("sub-frames are not checked", stays("https://ads.example/", false));
        assertFalse("popups never open",
            web().getWebChromeClient().onCreateWindow(webView(), false, true, null));

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no app resolves; the activity is expected to catch it and show the no_app toast
        // instead of crashing.
        shadowOf(app).checkActivities(true);
        assertFalse(stays("https://news.example/story", true));
        assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheDomainAndItsSubdomainsStay() {
        // Hosts match without regard to case, plain http counts, subdomains count, and about:blank
        // stays in the WebView.
        for (String url : new String[] {"http://game-site.example/", "https://WWW.Game-Site.example/x",
                "https://cdn.game-site.example/a.js", "about:blank"}) {
            assertTrue(url, stays(url, true));
        }
        // A host that only ends in the same letters, or only starts with the domain, must not
        // match, and other schemes or a URL with no scheme go to another app as they are.
        for (String url : new String[] {"https://othergame-site.example/", "https://game-site.example.evil.test/",
                "ftp://game-site.example/", "mailto:help@game-site.example", "tel:123",
                "game-site.example/no-scheme"}) {
            assertFalse(url, stays(url, true));
            assertEquals(url, started().getDataString());
        }
    }

    // ---- Job 3: intent: links ----

    @Test
    public void intentLinksAreMadeSafeAndFallBack() {
        // An intent: link naming an explicit component; the intent sent is expected to gain
        // CATEGORY_BROWSABLE and lose its component and selector, so a page cannot aim at one
        // chosen component.
        String link = "intent://scan/#Intent;scheme=zxing;component=com.other/.Secret;"
            + "S.browser_fallback_url=https%3A%2F%2Fgame-site.example%2Fhelp;end";
        assertFalse(stays(link, true));
        Intent sent = started();
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(sent.getComponent());
        assertNull(sent.getSelector());

        // When no app handles the link, a fallback URL on the site is loaded in the WebView
        // instead of being sent out.
        shadowOf(app).checkActivities(true);
        assertFalse(stays(link, true));
        assertEquals("https://game-site.example/help", web().getLastLoadedUrl());

        String outside = "https://store.example/app";
        // Registering a handler for the outside fallback lets the VIEW intent for it resolve, so
        // it is started rather than toasted; with no fallback at all, the no_app toast is
        // expected.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse(outside)), new ResolveInfo());
        assertFalse(stays("intent://x/#Intent;scheme=zxing;S.browser_fallback_url="
            + Uri.encode(outside) + ";end", true));
        assertEquals(outside, started().getDataString());

        assertFalse(stays("intent://x/#Intent;scheme=zxing;end", true));
        assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    // ---- Job 4: downloads ----

    @Test
    public void downloadsAreHandedToAnotherApp() {
        // The download is expected to become a plain VIEW intent for its URL; user agent,
        // disposition, type and length do not show up in the intent checked.
        web().getDownloadListener().onDownloadStart(
            "https://game-site.example/save.zip", "agent", "attachment", "application/zip", 10);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game-site.example/save.zip", view.getDataString());
    }

    // ---- Job 5: offline screen and retry ----

    @Test
    public void failedPageShowsOfflineScreenAndRetryReloads() {
        WebViewClient client = web().getWebViewClient();
        // An error in a sub-frame resource leaves the offline screen hidden.
        client.onReceivedError(webView(), request("https://cdn.example/x.png", false), null);
        assertEquals(View.GONE, offline().getVisibility());

        // A main-frame error followed by the page finishing shows the offline screen with its
        // title and text.
        client.onReceivedError(webView(), request(LAUNCH, true), null);
        client.onPageFinished(webView(), LAUNCH);
        assertEquals(View.VISIBLE, offline().getVisibility());
        assertEquals(activity.getString(R.string.offline_title),
            ((TextView) activity.findViewById(R.id.offline_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offline_text).getVisibility());

        // Retry hides the screen and reloads exactly once.
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, offline().getVisibility());
        assertEquals(1, web().getReloadInvocations());

        // A new page start after the error clears the failure, so the later finish shows nothing.
        client.onPageStarted(webView(), LAUNCH, null);
        client.onReceivedError(webView(), request(LAUNCH, true), null);
        client.onPageStarted(webView(), LAUNCH, null);
        client.onPageFinished(webView(), LAUNCH);
        assertEquals(View.GONE, offline().getVisibility());

        // With about:blank loaded, retry loads LAUNCH instead of reloading the blank page.
        webView().loadUrl("about:blank");
        activity.findViewById(R.id.retry).performClick();
        assertEquals(LAUNCH, web().getLastLoadedUrl());
    }

    @Test
    public void blankPagesReloadOncePerRun() {
        WebViewClient client = web().getWebViewClient();
        // The first blank page of a run reloads LAUNCH without showing the offline screen.
        webView().loadUrl("about:blank");
        client.onPageFinished(webView(), "about:blank");
        assertEquals(LAUNCH, web().getLastLoadedUrl());
        assertEquals(View.GONE, offline().getVisibility());

        // A real page finishing starts a new run, so the next blank page is reloaded again.
        client.onPageFinished(webView(), LAUNCH);
        webView().loadUrl("about:blank");
        client.onPageFinished(webView(), "about:blank");
        assertEquals("a real page starts a new run", LAUNCH, web().getLastLoadedUrl());

        // A second blank page in the same run is left as it is and shows the offline screen.
        webView().loadUrl("about:blank");
        client.onPageFinished(webView(), "about:blank");
        assertEquals("about:blank", web().getLastLoadedUrl());
        assertEquals(View.VISIBLE, offline().getVisibility());
    }

    // ---- Job 6: WebView missing ----

    /** The system WebView, missing while {@link #missing} is set. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        /**
         * Static, so it outlives the test; the missing-WebView test sets it back in finally so the
         * next run again starts with no provider.
         */
        static boolean missing = true;
        @RealObject WebView real;

        @Implementation
        protected void __constructor__(Context context) {
            if (missing) throw new IllegalStateException("no WebView provider");
            // With a provider, the real WebView constructor runs on the same object.
            Shadow.invokeConstructor(WebView.class, real, ClassParameter.from(Context.class, context));
        }
    }

    @Test
    @Config(shadows = MissingWebView.class)
    public void missingWebViewShowsTitleOnlyAndRetryCreatesIt() {
        // When the WebView cannot be built, the offline screen shows the webview_missing title and
        // hides its explanatory text.
        assertEquals(View.VISIBLE, offline().getVisibility());
        assertEquals(activity.getString(R.string.webview_missing),
            ((TextView) activity.findViewById(R.id.offline_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.offline_text).getVisibility());

        MissingWebView.missing = false;
        try {
            // Retry is expected to build the WebView and load LAUNCH once a provider exists.
            activity.findViewById(R.id.retry).performClick();
        } finally {
            MissingWebView.missing = true;
        }
        assertEquals(View.GONE, offline().getVisibility());
        assertEquals(LAUNCH, web().getLastLoadedUrl());
    }

    // ---- Job 7: back gesture ----

    @Test
    public void backGoesThroughHistoryThenLeaves() {
        // Back goes through WebView history while it has any; after that it finishes the activity.
        web().setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- Job 8: file chooser ----

    @Test
    public void fileChooserGivesThePageTheChosenFiles() {
        Uri a = Uri.parse("content://files/a");
        Uri b = Uri.parse("content://files/b");

        Page one = new Page();
        assertTrue(choose(one));
        // A single chosen file arrives as the intent's data.
        pick(Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] {a}, one.answers.get(0));

        Page two = new Page();
        choose(two);
        // Several files arrive as clip data and reach the page in clip order, here a then b.
        ClipData clip = ClipData.newRawUri("files", a);
        clip.addItem(new ClipData.Item(b));
        Intent both = new Intent();
        both.setClipData(clip);
        pick(Activity.RESULT_OK, both);
        assertArrayEquals(new Uri[] {a, b}, two.answers.get(0));

        Page cancelled = new Page();
        choose(cancelled);
        // A cancelled picker still answers the page, once, with null.
        pick(Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.answers.size());
        assertNull(cancelled.answers.get(0));
    }

    @Test
    public void eachChooserIsAnsweredExactlyOnce() {
        Page first = new Page();
        Page second = new Page();
        // Opening a second chooser while the first is pending answers the first with null at once.
        choose(first);
        choose(second);
        assertEquals(1, first.answers.size());
        assertNull(first.answers.get(0));

        // Two pickers were started; the first is popped and dropped, and the second's result is
        // delivered twice, yet each page still has only one answer.
        shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.answers.size());
        assertEquals(1, first.answers.size());

        // With no picker app the page is answered with null immediately and the no_app toast
        // shows.
        shadowOf(app).checkActivities(true);
        Page noPicker = new Page();
        choose(noPicker);
        assertEquals(1, noPicker.answers.size());
        assertNull(noPicker.answers.get(0));
        assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    // ---- Job 9: camera and microphone ----

    @Test
    public void siteGetsCameraAndMicrophoneOnceAndroidAllowsThem() {
        Media call = new Media("https://game-site.example",
            PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // The request stays pending while the dialog is up; video maps to CAMERA and audio to
        // RECORD_AUDIO.
        askMedia(call);
        assertTrue(call.unanswered());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerDialog(true);
        assertArrayEquals(call.resources, call.granted);

        // The www host counts as the site here, although cdn is denied below; protected media ID
        // has no Android permission and is left out of the grant.
        Media again = new Media("https://www.game-site.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        askMedia(again);
        assertArrayEquals("held permissions need no dialog; unmapped resources are left out",
            new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, again.granted);
    }

    @Test
    public void mediaIsOnlyForTheSiteOverHttpsOneDialogAtATime() {
        // Plain http, other subdomains and look-alike hosts are denied without a dialog.
        for (String origin : new String[] {"http://game-site.example", "https://cdn.game-site.example",
                "https://othergame-site.example", "https://game-site.example.evil.test"}) {
            Media request = new Media(origin, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            askMedia(request);
            assertTrue(origin, request.denied);
        }

        Media first = new Media("https://game-site.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Media second = new Media("https://game-site.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Only one dialog runs at a time: the second request is denied straight away, and the
        // first is denied when the user refuses.
        askMedia(first);
        askMedia(second);
        assertTrue("a second request while a dialog is up is denied", second.denied);
        answerDialog(false);
        assertTrue(first.denied);

        Media cancelled = new Media("https://game-site.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        askMedia(cancelled);
        // A request the page cancels while its dialog is up gets no answer, even after the user
        // allows.
        web().getWebChromeClient().onPermissionRequestCanceled(cancelled);
        answerDialog(true);
        assertTrue("a cancelled request is dropped", cancelled.unanswered());
    }

    // ---- Job 10: lifecycle ----

    @Test
    public void lifecycleReloadsBlankViewReplacesDeadRendererAndAnswersPendingOnDestroy() {
        webView().loadUrl("about:blank");
        // Resuming with about:blank loaded reloads LAUNCH.
        controller.pause().resume();
        assertEquals(LAUNCH, web().getLastLoadedUrl());

        webView().loadUrl("about:blank");
        // After a main-frame failure, resume leaves the blank page alone.
        web().getWebViewClient().onReceivedError(webView(), request(LAUNCH, true), null);
        controller.pause().resume();
        assertEquals("not while the page failed", "about:blank", web().getLastLoadedUrl());

        // The page start clears the failure, but the offline screen is still showing, so a new
        // intent does not reload until that screen is hidden.
        web().getWebViewClient().onPageStarted(webView(), "about:blank", null);
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("not while the offline screen shows", "about:blank", web().getLastLoadedUrl());
        offline().setVisibility(View.GONE);
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(LAUNCH, web().getLastLoadedUrl());

        WebView dead = webView();
        // Returning true from onRenderProcessGone keeps the app alive; the dead view is destroyed
        // and a new WebView loading LAUNCH takes its place.
        assertTrue("the app stays alive", web().getWebViewClient().onRenderProcessGone(dead, null));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertFalse(dead == webView());
        assertEquals(LAUNCH, web().getLastLoadedUrl());

        Page page = new Page();
        choose(page);
        Media media = new Media("https://game-site.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        askMedia(media);
        ShadowWebView old = web();
        // Destroy answers a pending chooser with null, denies a pending media request and destroys
        // the WebView.
        controller.pause().stop().destroy();
        assertEquals(1, page.answers.size());
        assertNull(page.answers.get(0));
        assertTrue(media.denied);
        assertTrue(old.wasDestroyCalled());
    }

    // ---- Resources ----

    @Test
    public void everyIdInRJavaNamesItsPackagedResource() throws IllegalAccessException {
        // Every field of each nested R class must name a packaged resource of the same name and
        // type, so a stale id fails here.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), app.getResources().getResourceEntryName(id));
                assertEquals(type.getSimpleName(), app.getResources().getResourceTypeName(id));
            }
        }
    }
}
