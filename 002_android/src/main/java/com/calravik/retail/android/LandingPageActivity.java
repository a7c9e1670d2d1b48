/*
 * Shows a page, given as the launching intent's data URI, in a full-screen WebView with a centred
 * progress spinner. onCreate builds the views and attaches two clients. The WebViewClient swaps in
 * a local error page when loading fails and hands clicked links to other apps. The WebChromeClient
 * limits geolocation to the page's own origin and toggles the spinner. onStart then loads the URI,
 * so the placeholder loaded in onCreate is shown only until the real page starts.
 */
package com.calravik.retail.android;

import android.annotation.SuppressLint;
import android.app.Activity;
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
 * Plot internal component that shows a landing page in a full screen web view, do not use directly.
 */
public class LandingPageActivity extends Activity {
    /**
     * Created in onCreate and used again in onStart and by the error callback to load the URI or
     * the error page, so onCreate must have run before either of them.
     */
    private WebView webView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, which is called at the end of
        // onCreate; together with the fullscreen flag it hides the title bar and the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final RelativeLayout layout = new RelativeLayout(this);
        final ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A static placeholder shown until onStart loads the real URI; the viewport meta tag keeps
        // the page at scale 1 so it cannot be zoomed in.
        webView.loadData("<!doctype html><html><head><meta name=\"viewport\" content=\"initial-scale=1, maximum-scale=1\"></head><body><h1>Loading...</h1></body></html>",
                "text/html", "UTF-8");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Locale.ENGLISH keeps the logged message in the same format whatever the device
                // locale is.
                String errorMessage = String.format(Locale.ENGLISH,
                        "Error during loading of landing page: (%d) %s on %s", errorCode,
                        description, failingUrl);
                Logger.logError(LandingPageActivity.this, "Plot/LandingPageActivity", errorMessage,
                        null);

                // The URL is placed inside HTML attributes, so escape it
                String escapedUrl = failingUrl != null ? TextUtils.htmlEncode(failingUrl) : null;
                String css =
                        "<style>body {text-align: center;}\n.button { border: none; margin-top: 15px; padding: 25px 35px; display: inline-block; background-color:#c63d43; color:#ffffff; }\n.browserlink { margin-top: 50px;}</style>";
                // Both the button and the text link point at the escaped failing URL, so either
                // one asks for the same page again.
                String tryAgain =
                        "<a href=\"" + escapedUrl + "\"><button class=\"button\">Try again</button></a>";
                String openInBrowserLink =
                        "<p class=\"browserlink\"><a href=\"" + escapedUrl + "\">Open in browser</a></p>";
                String html =
                        "<!doctype html><html><meta name=\"viewport\" content=\"initial-scale=1, maximum-scale=1\">"
                                + css
                                + "<body><h1>Oops, the page couldn't be loaded</h1><p>Make sure you are connected to the internet and press <i>Try again</i>.</p>"
                                + tryAgain
                                + openInBrowserLink
                                + "</body></html>";
                // loadData takes a data URL, where the '#' of a colour would end the page, so the
                // page is passed base64 encoded
                String encodedHtml = Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
                webView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The hit test result tells whether the navigation came from a tap on the page;
                // with no result, or a type of zero or less, false lets the WebView load the URL
                // itself.
                WebView.HitTestResult result = view.getHitTestResult();
                if (result == null || result.getType() <= 0)
                    return false;
                int result_type = result.getType();
                boolean isNormalUrl = url.equals(result.getExtra());
                // A navigation counts as a clicked link when the URL equals the hit test's extra
                // or the hit type is 6 or 8. Such URLs go out in an ACTION_VIEW intent so that
                // whichever app handles them opens them, and returning true stops the WebView from
                // loading them itself.
                if (url != null && (isNormalUrl || result_type == 6 || result_type == 8)) {
                    // a link has been clicked, start the app that handles this URI
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                // grant location access to the landing page's own origin only
                Uri landingPage = getIntent().getData();
                Uri requester = Uri.parse(origin);
                boolean isLandingPage = landingPage != null
                        && TextUtils.equals(landingPage.getScheme(), requester.getScheme())
                        && TextUtils.equals(landingPage.getHost(), requester.getHost())
                        && landingPage.getPort() == requester.getPort();
                // The last argument false means the answer is not retained, so this callback is
                // asked again on later requests.
                callback.invoke(origin, isLandingPage, false);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The spinner shows only at progress 0 and is hidden as soon as any progress is
                // reported, not when loading completes.
                if (newProgress == 0)
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.INVISIBLE);

                super.onProgressChanged(view, newProgress);
            }
        });

        // The WebView is added first and the progress bar second, so the bar is drawn above the
        // page, centred by CENTER_IN_PARENT.
        layout.addView(webView, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, progressParams);

        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();

        // onStart runs each time the activity becomes visible again, so the URI is loaded anew on
        // every return to the foreground.
        if (intent != null) {
            Uri data = intent.getData();
            webView.loadUrl(data.toString());
        }
    }
}
