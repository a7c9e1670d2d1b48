/*
 * Shows the URL from the launching intent's data in a full-screen WebView, with a spinner centered
 * over it. onCreate builds the layout, shows a placeholder page and installs two clients. The
 * WebViewClient logs loads, swaps a failed page for an error page linking to the failing URL, and
 * sends user-tapped links to an outside viewer. The WebChromeClient gives location only to the
 * landing page's own origin and toggles the spinner. onStart then loads the intent's URL each time
 * the activity becomes visible.
 */
package com.calravik.retail.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calravik.retail.android.internal.util.Logger;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The activity that is loaded by Plot, Do not remove this activity.
 */
public class LandingPageActivity extends Activity {
    private static final String LOG_TAG = "Plot/LandingPageActivity";
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, which happens at the end of
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout mainLayout = new RelativeLayout(this);

        // Final so the chrome client below can show and hide it.
        final ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        // JavaScript stays on for every page here, the generated error page included.
        webSettings.setJavaScriptEnabled(true);

        // Placeholder shown until onStart loads the intent's URL over it.
        webView.loadData("<!doctype html><html><head><meta name=\"viewport\" " +
                        "content=\"initial-scale=1, maximum-scale=1\"></head><body><h1>Loading...</h1></body></html>",
                "text/html", "UTF-8");

        // Kept for the logger call inside the anonymous client, where this would mean the client.
        final Context context = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Logger.debug(LOG_TAG, "Loaded url: %s", url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String errorMessage = String.format(Locale.ENGLISH,
                        "Error during loading of landing page: (%d) %s on %s", errorCode,
                        description, failingUrl);
                // There is no throwable here, so null is passed.
                Logger.publicErrorWithThrowable(context, LOG_TAG, errorMessage,null);

                // The url is placed inside HTML attributes, so it has to be escaped
                String escapedUrl = failingUrl == null ? null : TextUtils.htmlEncode(failingUrl);

                String style =
                        "<style>body {text-align: center;}\n" +
                                ".button { border: none; margin-top: 15px; padding: 25px 35px; " +
                                "display: inline-block; background-color:#c63d43; color:#ffffff; }\n" +
                                ".browserlink { margin-top: 50px;}" +
                                "</style>";
                // Both links point at the failing URL; when that is null they hold the text
                // "null".
                String reloadLink = "<a href=\"" + escapedUrl + "\"><button class=\"button\">" +
                        "Try again</button></a>";
                String browserLink = "<p class=\"browserlink\"><a href=\"" + escapedUrl + "\">" +
                        "Open in browser</a></p>";
                String htmlData = "<!doctype html><html><meta name=\"viewport\" " +
                        "content=\"initial-scale=1, maximum-scale=1\">" +
                        style +
                        "<body><h1>Oops, the page couldn't be loaded</h1>" +
                        "<p>Make sure you are connected to the internet " +
                        "and press <i>Try again</i>.</p>" +
                        reloadLink + browserLink +
                        "</body></html>";

                // loadData takes a data URL, where the '#' of a colour would end the page, so the
                // page is passed base64 encoded
                String encodedData = Base64.encodeToString(htmlData.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
                // Loaded into the same view, so the error page takes the failed page's place.
                webView.loadData(encodedData, "text/html; charset=utf-8", "base64");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The hit test describes the last touch; a type above 0, which is UNKNOWN_TYPE,
                // means the navigation followed a touch on an element.
                WebView.HitTestResult result = view.getHitTestResult();
                int type = result.getType();
                if (result != null && type > 0) {
                    Logger.debug(LOG_TAG, "shouldOverrideUrlLoading %s %d %s", url, result.getType(),
                            result.getExtra());

                    // A tapped link reports its URL as the extra, so a match separates user taps
                    // from redirects or script navigation, which stay in the WebView.
                    boolean isALink = url.equals(result.getExtra());
                    if (url != null && (isALink || type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE
                            || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                        // ACTION_VIEW lets the system choose an app to open the URL; returning
                        // true keeps the WebView from loading it as well.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        return true;
                    }
                }
                // False lets the WebView load the URL itself.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Only the landing page's own origin gets the location
                Uri landingPage = getIntent().getData();
                Uri requester = Uri.parse(origin);
                // Scheme, host and port must all match; a port left out on both sides is -1 on
                // both and matches, while an explicit 443 against an omitted port does not.
                boolean isLandingPage = landingPage != null
                        && TextUtils.equals(landingPage.getScheme(), requester.getScheme())
                        && TextUtils.equals(landingPage.getHost(), requester.getHost())
                        && landingPage.getPort() == requester.getPort();
                // The final false means the answer isn't remembered, so each request is decided
                // again.
                callback.invoke(origin, isLandingPage, false);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Logger.debug(LOG_TAG, "Loading page: %d", newProgress);
                // The spinner shows only at progress 0 and hides as soon as progress rises above
                // 0.
                progressBar.setVisibility(newProgress == 0 ? View.VISIBLE : View.INVISIBLE);
                super.onProgressChanged(view, newProgress);
            }
        });

        // -1 is MATCH_PARENT, so the WebView fills the layout both ways.
        mainLayout.addView(webView, -1, -1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.addView(progressBar, params);

        setContentView(mainLayout, new ViewGroup.LayoutParams(-1, -1));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Load the url passed in the intent data
        Intent intent = getIntent();
        // Without intent data the placeholder page stays shown.
        if (intent != null && intent.getData() != null) {
            String url = intent.getData().toString();
            // Runs on every onStart, so coming back to the activity loads the URL again from the
            // start.
            webView.loadUrl(url);
        }
    }
}
