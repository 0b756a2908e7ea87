package io.garvilin.android.webviewClients;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView whose page (message_view.html, compose_view.html) talks to it through EmailMessageJavascript:
 * queued script is fetched by the page with android.getJavascript(), content comes back with setContent.
 */
public class EVOWebView extends WebView {
    private String mContent;
    private String mBodyContent;
    private String mJavascript;
    private List<Runnable> mJavascriptRunnables = new ArrayList<Runnable>();
    private Runnable mOnSizeChanged;
    private SimplePinchGesture mSimplePinchGesture;
    private boolean mDoubleTapZoomEnabled = true;
    private boolean mWebViewClientSet = false;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    public EVOWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mSimplePinchGesture != null) {
                    mSimplePinchGesture.onPinch(EVOWebView.this);
                }
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return !mDoubleTapZoomEnabled;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        // A consumed double tap never reaches the WebView's zoom
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        mWebViewClientSet = true;
    }

    public boolean isWebViewClientSet() {
        return mWebViewClientSet;
    }

    public void setDoubleTabZoomEnabled(boolean enabled) {
        mDoubleTapZoomEnabled = enabled;
    }

    public void setSimplePinchGesture(SimplePinchGesture simplePinchGesture) {
        mSimplePinchGesture = simplePinchGesture;
    }

    public void setOnSizeChanged(Runnable onSizeChanged) {
        mOnSizeChanged = onSizeChanged;
    }

    /**
     * Called by the page (on the javascript thread) when its size changed
     */
    public void onSizeChange() {
        if (mOnSizeChanged != null) {
            post(mOnSizeChanged);
        }
    }

    @SuppressWarnings("deprecation")
    public float getClientScale() {
        return getScale();
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getBodyContent() {
        return mBodyContent;
    }

    public void setBodyContent(String bodyContent) {
        mBodyContent = bodyContent;
    }

    /**
     * Queues a call of the page's function with a string argument
     */
    public void sendJavascript(String function, String argument) {
        sendJavascript(function + "(" + JSONObject.quote(argument) + ")", (Runnable) null);
    }

    /**
     * Queues script for the page; the runnable runs on the UI thread once the page has fetched it
     */
    public synchronized void sendJavascript(String javascript, final Runnable runnable) {
        mJavascript = (mJavascript == null ? "" : mJavascript) + javascript + ";\n";
        if (runnable != null) {
            mJavascriptRunnables.add(new Runnable() {
                @Override
                public void run() {
                    post(runnable);
                }
            });
        }
        // A page not loaded yet fetches the queue itself once it loads
        loadUrl("javascript:runJavascript()");
    }

    public synchronized String getJavascript() {
        String javascript = mJavascript;
        mJavascript = null;
        return javascript;
    }

    public synchronized List<Runnable> getJavascriptRunnables() {
        List<Runnable> runnables = mJavascriptRunnables;
        mJavascriptRunnables = new ArrayList<Runnable>();
        return runnables;
    }

    public interface SimplePinchGesture {
        void onPinch(EVOWebView webView);
    }
}
