/*
 * Both the measure paint and the draw paint get the same typeface and colour, so text is measured
 * in the font it is drawn with. The family passed to TypefaceSpan is not what sets the font, since
 * both update methods are overridden.
 */
package io.garvilin.android.span;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws its text in the given typeface and colour
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface mTypeface;
    private final int mColor;

    public CustomTypefaceSpan(String family, Typeface typeface, int color) {
        super(family);
        mTypeface = typeface;
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(mTypeface);
        paint.setColor(mColor);
    }
}
