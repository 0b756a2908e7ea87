/*
 * Exposes methods that JavaScript in an EVOWebView can call, passing content, size-change and
 * height requests on to that view. resizeView scales the requested height and animates the view
 * from its current height to the result over 200. getJavascript runs the view's queued runnables,
 * then returns its script, or an empty string when the script is null.
 */
package io.garvilin.android.javascript;

import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.utility.AnimUtil;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.webviewClients.EVOWebView;

import java.util.List;

public class EmailMessageJavascript {
	private EVOWebView mWebView;

	public EmailMessageJavascript(EVOWebView view){
		mWebView = view;
	}

	@JavascriptInterface
	public void resizeView(final int height){
		DebugLog.v("resizing view JS callback");
		final int startHeight = mWebView.getHeight();
		DisplayMetrics metrics = EVOActivity.getActivity().getResources().getDisplayMetrics();

		int heightToSet;
		// A client scale of 0 falls back to screen density: height 300 at density 2.0 gives 600,
		// and the int cast drops any fraction.
		if(mWebView.getClientScale() == 0)
			heightToSet = (int) (height*metrics.density);
		else
			heightToSet = (int) (height*mWebView.getClientScale());
		// JavaScript interface calls arrive on a WebView background thread, so the animation is
		// posted to the UI thread.
		EVOActivity.getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AnimUtil.animateHeight(mWebView, startHeight, heightToSet, 200).start();
			}
		});
	}

	@JavascriptInterface
	public void sizeChanged(){
		mWebView.onSizeChange();
	}

	@JavascriptInterface
	public void setContent(String content){
		mWebView.setContent(content);
	}

	@JavascriptInterface
	public void setBodyContent(String content){
		mWebView.setBodyContent(content);
	}

	@JavascriptInterface
	public String getJavascript(){
		String out = mWebView.getJavascript();
		List<Runnable> injectable = mWebView.getJavascriptRunnables();
		// Each queued runnable runs on the calling JavaScript thread before the script string is
		// returned.
		for(Runnable r : injectable)
			r.run();
		if(out == null)
			return "";
		else
			return out;
	}
}
