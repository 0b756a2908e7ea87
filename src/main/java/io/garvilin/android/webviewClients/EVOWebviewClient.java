package io.garvilin.android.webviewClients;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.garvilin.android.ComposeActivity;
import io.garvilin.android.EVOActivity;

/**
 * Opens links of a message outside the web view: mailto: in ComposeActivity, the rest in the browser
 * when loadInBrowser is set.
 */
public class EVOWebviewClient extends WebViewClient {
    private boolean mLoadInBrowser;

    public EVOWebviewClient() {
        this(true);
    }

    public EVOWebviewClient(boolean loadInBrowser) {
        mLoadInBrowser = loadInBrowser;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A mailto: link always opens ComposeActivity, whatever loadInBrowser says. Returning true
        // keeps the web view from loading the link itself.
        if (MailTo.isMailTo(url)) {
            Intent intent = new Intent(view.getContext(), ComposeActivity.class);
            // Only the link's To line is passed on, as one string; its subject, body and other
            // fields are dropped.
            intent.putExtra(EVOActivity.EMAIL_ADDRESS, MailTo.parse(url).getTo());
            view.getContext().startActivity(intent);
            return true;
        } else if (mLoadInBrowser) {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // no app opens this link
            }
            // This is true even when no app took the link, so with loadInBrowser set the web view
            // never navigates away from the message.
            return true;
        }
        // Returning false lets the web view load the link in place.
        return false;
    }
}
