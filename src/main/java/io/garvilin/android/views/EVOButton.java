package io.garvilin.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import io.garvilin.android.R;
import io.garvilin.android.utility.Font;

/**
 * A Button that takes its typeface from the typeface attribute: 0 gives bold, 1 gives regular, and
 * any other value gives bold.
 */
public class EVOButton extends Button {

    private static final int PROXIMA_NOVA_BOLD = 0;
    private static final int PROXIMA_NOVA_REG = 1;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public EVOButton(Context context) {
        // Created from code there are no attributes, so the platform typeface is kept.
        super(context);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     * <p>
     * <p/>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see #EVOButton(Context, AttributeSet, int)
     */
    public EVOButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context       The Context the view is running in, through which it can
     *                      access the current theme, resources, etc.
     * @param attrs         The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr  An attribute in the current theme that contains a
     *                      reference to a style resource that supplies default values for
     *                      the view. Can be 0 to not look for defaults.
     * @see #EVOButton(Context, AttributeSet)
     */
    public EVOButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        // In the layout editor preview the custom typeface is not applied and the default stays.
        if (!isInEditMode()) {
            TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.EVOButton);

            // A missing attribute reads as 0, which gives bold.
            int typeface = values.getInt(R.styleable.EVOButton_typeface, 0);
            // Recycled as soon as the value is read. The array must not be used after this.
            values.recycle();
            switch (typeface) {
                case PROXIMA_NOVA_REG:
                    this.setTypeface(Font.getProximaNovaReg(context));
                    break;
                case PROXIMA_NOVA_BOLD:
                default:
                    this.setTypeface(Font.getProximaNovaBold(context));
                    break;
            }
        }
    }

}
