/*
 * Runs the account sign-in page in a full-screen WebView with JavaScript on, loading the
 * gmail_auth URL. When the page reaches that URL plus "/done", the client builds an account from
 * the query, saves or updates it, and finishes with RESULT_OK. The account id goes back in the
 * starting intent under EVO_ACCOUNT_ID.
 */
package io.garvilin.android;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AuthorizeWebViewActivity extends EVOActivity {

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_webview);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new AuthorizeClient());
        mWebView.loadUrl(getString(R.string.gmail_auth));
    }

    /**
     * The sign-in page hands back the account's email, token and name on its done url
     */
    private class AuthorizeClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every other URL itself.
            if (!url.startsWith(getString(R.string.gmail_auth) + "/done")) {
                return false;
            }
            Uri uri = Uri.parse(url);
            EVOAccount account = new EVOAccount(uri.getQueryParameter("token"),
                    uri.getQueryParameter("email"), uri.getQueryParameter("name"));
            account = EVOAccount.createOrUpdate(account);
            // Runs only when no activity started this one for a result.
            if (getCallingActivity() == null) {
                account.create(null);
            }

            getIntent().putExtra(EVO_ACCOUNT_ID, account.getId());
            setResult(RESULT_OK, getIntent());
            finish();
            return true;
        }
    }
}
