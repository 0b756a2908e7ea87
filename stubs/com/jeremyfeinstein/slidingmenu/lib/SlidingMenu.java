// Replaces SlidingMenu (jfeinstein10): holds the menu layout over the activity's content and shows or hides it on toggle, without sliding, fading or touch modes.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int SLIDING_CONTENT = 1;

    private int mMode = LEFT;
    private int mBehindOffset;
    private View mMenu;
    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;
    private OnClosedListener mClosedListener;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Activity activity, int slideStyle) {
        super(activity);
        attachToActivity(activity, slideStyle);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * slideStyle is ignored and this view just goes over the content, whereas the library moves
     * the content inside itself.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setBehindOffsetRes(int resID) {
        mBehindOffset = getResources().getDimensionPixelSize(resID);
    }

    /**
     * Does nothing, as does setTouchModeAbove; in the library they set the menu fade and which
     * touches open it.
     */
    public void setFadeDegree(float degree) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setMenu(int res) {
        mMenu = LayoutInflater.from(getContext()).inflate(res, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (mMode == LEFT) {
            params.rightMargin = mBehindOffset;
        } else {
            params.leftMargin = mBehindOffset;
        }
        mMenu.setVisibility(GONE);
        addView(mMenu, params);
    }

    public View getMenu() {
        return mMenu;
    }

    public boolean isMenuShowing() {
        return mMenu.getVisibility() == VISIBLE;
    }

    /**
     * Shows or hides at once, with no slide animation.
     */
    public void toggle() {
        if (isMenuShowing()) {
            mMenu.setVisibility(GONE);
            if (mCloseListener != null) {
                mCloseListener.onClose();
            }
            if (mClosedListener != null) {
                mClosedListener.onClosed();
            }
        } else {
            bringToFront();
            mMenu.setVisibility(VISIBLE);
            if (mOpenListener != null) {
                mOpenListener.onOpen();
            }
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }
}
