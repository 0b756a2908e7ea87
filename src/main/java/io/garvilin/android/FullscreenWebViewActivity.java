/*
 * Shows either an HTML string or a URL in a full-screen WebView that slides in from the bottom and
 * slides out again on finish. onCreate reads the two intent extras and prefers content over URL;
 * if neither is present, it closes at once. Content mode hides the back and forward buttons and
 * gives EVOWebviewClient true, while URL mode keeps the navigation buttons and gives it false. The
 * close button works in both modes, and the static loadUrl starts the activity in URL mode.
 */
package io.garvilin.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import io.garvilin.android.webviewClients.EVOWebviewClient;

public class FullscreenWebViewActivity extends EVOActivity implements View.OnClickListener {

    public static final String WEB_VIEW_URL = "web_view_url";
    public static final String WEB_VIEW_CONTENT = "web_view_content";
    private WebView mWebView;
    private View mBackButton;
    private View mForwardButton;
    private View mCloseButton;
    private String mWebViewContent;
    private String mWebViewUrl;
    private static final String baseUrl = "file:///android_asset/message_view.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the slide-in-from-bottom entry animation for this activity's opening transition.
        overridePendingTransition(R.anim.slide_in_bot, R.anim.dont_move);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_webview_activity);
        mWebViewContent = getIntent().getStringExtra(WEB_VIEW_CONTENT);
        mWebViewUrl = getIntent().getStringExtra(WEB_VIEW_URL);
        // When both extras are present, the content wins and the URL is ignored.
        if(mWebViewContent != null) {
            setupWebView(true);
            setupHeaderButtons(false);
        }
        else if(mWebViewUrl != null) {
            setupWebView(false);
            setupHeaderButtons(true);
        }
        else {
            finish();
        }
    }

    private void setupHeaderButtons(boolean visible) {
        mBackButton = findViewById(R.id.back);
        mForwardButton = findViewById(R.id.forward);
        mCloseButton = findViewById(R.id.close);
        // Back and forward get listeners only when visible; otherwise GONE hides them and removes
        // their layout space.
        if(visible) {
            mBackButton.setOnClickListener(this);
            mForwardButton.setOnClickListener(this);
        }
        else {
            mBackButton.setVisibility(View.GONE);
            mForwardButton.setVisibility(View.GONE);
        }
        mCloseButton.setOnClickListener(this);
    }

    private void setupWebView(boolean loadInBrowser) {
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // An initial scale of 1, together with overview mode and the wide viewport, makes pages
        // start zoomed out to fit the screen width.
        mWebView.setInitialScale(1);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLightTouchEnabled(true);
        // The flag is true in content mode and false in URL mode.
        mWebView.setWebViewClient(new EVOWebviewClient(loadInBrowser));
        if(mWebViewContent != null) {
            loadDefaultWebViewContent();
        }
        else {
            mWebView.loadUrl(mWebViewUrl);
        }
    }

    private void loadDefaultWebViewContent() {
        // The encoding argument is null, so the string is read as plain text rather than base64,
        // with the charset given in the MIME type.
        mWebView.loadData(mWebViewContent, "text/html; charset=UTF-8", null);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through and do nothing.
        switch (v.getId()) {
            case R.id.back:
                goBack();
                break;
            case R.id.close:
                close();
                break;
            case R.id.forward:
                goForward();
                break;
        }
    }

    private void close() {
        finish();
    }

    private void goBack() {
        // Does nothing when the WebView has no history to go back to.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    private void goForward() {
        if(mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    @Override
    public void finish() {
        // Setting the exit animation after super.finish makes every finish call slide down,
        // including the close button and the early finish in onCreate.
        super.finish();
        overridePendingTransition(R.anim.dont_move, R.anim.slide_out_bot);
    }

    /**
     * Only the URL extra is set, so the started activity opens in URL mode with navigation
     * buttons.
     */
    public static void loadUrl(final Context context, String url) {
        Intent intent = new Intent(context, FullscreenWebViewActivity.class);
        intent.putExtra(WEB_VIEW_URL, url);
        context.startActivity(intent);
    }
}
