/*
 * Builds itself from the settings_slider layout and shows its state by swapping the background
 * drawable and moving the knob right (on) or left (off). The whole view is its own click listener.
 * Each click flips the state, redraws it, then reports the new state.
 */
package io.garvilin.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import io.garvilin.android.R;

/**
 * On/off slider of the settings screen: a click toggles it and tells the listener.
 */
public class SettingsSlider extends FrameLayout implements View.OnClickListener {
    private View mBackground;
    private View mToggle;
    private boolean mChecked;
    private OnCheckedListener mOnCheckedListener;

    public SettingsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.settings_slider, this);
        mBackground = findViewById(R.id.toggle_background);
        mToggle = findViewById(R.id.toggle);
        setOnClickListener(this);
        // Starting unchecked sets the background and knob position before any caller sets a state.
        setChecked(false);
    }

    /**
     * Does not call the listener, so a state set from code is not reported; only clicks are.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
        mBackground.setBackgroundResource(checked ? R.drawable.bg_settings_slider_yes : R.drawable.bg_settings_slider_no);
        LayoutParams params = (LayoutParams) mToggle.getLayoutParams();
        params.gravity = (checked ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
        mToggle.setLayoutParams(params);
    }

    public void setOnCheckedListener(OnCheckedListener onCheckedListener) {
        mOnCheckedListener = onCheckedListener;
    }

    @Override
    public void onClick(View view) {
        setChecked(!mChecked);
        if (mOnCheckedListener != null) {
            mOnCheckedListener.onChecked(this, mChecked);
        }
    }

    public interface OnCheckedListener {
        void onChecked(View view, boolean checked);
    }
}
