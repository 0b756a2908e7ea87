/*
 * RelativeLayout whose horizontal and vertical position can be read and set as fractions of its
 * own width and height, not as pixel offsets.
 */
package io.garvilin.android.android.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class EVORelativeLayout extends RelativeLayout {
    private int mWidth;
    private int mHeight;

    public EVORelativeLayout(Context context) {
        super(context);
    }

    public EVORelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EVORelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getXFraction() {
        // getX adds the layout left to the translation, so this matches setXFraction only when
        // left is 0. A zero width divides to NaN or infinity.
        return this.getX() / this.getWidth();
    }

    @SuppressLint("NewApi")
    public void setXFraction(float xFraction) {
        final int width = this.getWidth(); 
        // Before layout the width is 0, so the view is parked at -9999 px to stay off screen. For
        // example, 0.5 on a 400 px view gives 200 px.
        this.setTranslationX((width > 0) ? (xFraction * width) : -9999);
    }

    public float getYFraction() {
        return this.getY() / this.getHeight();
    }

    @SuppressLint("NewApi")
    public void setYFraction(float yFraction) {
        final int height = this.getHeight();
        // Same rule vertically: the view goes to -9999 px while the height is 0.
        this.setTranslationY((height > 0) ? (yFraction * height) : -9999);
    }
}
