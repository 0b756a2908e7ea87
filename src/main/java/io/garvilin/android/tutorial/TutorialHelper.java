/*
 * Base for step-by-step tutorial overlays drawn over the activity's content frame. Subclasses
 * supply layout ids through getTutorialViews(). show() inflates the current one into the root, and
 * any tap on it advances the index and shows the next one. The skip button, or running past the
 * last id, calls hide(), which removes the overlay and the optional background. Subclasses extend
 * hide() to record that the tutorial ended.
 */
package io.garvilin.android.tutorial;

import android.view.View;
import android.widget.FrameLayout;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.R;

public abstract class TutorialHelper implements View.OnClickListener {

    private View mBackground;
    protected FrameLayout mRootLayout;
    protected EVOActivity mActivity;
    private View mView;
    /**
     * Index into mTutorialViews; it only ever increases, so one helper instance plays its sequence
     * once.
     */
    private int mCurrentView = 0;
    private int[] mTutorialViews;

    public TutorialHelper(EVOActivity activity, boolean startBackground) {
        mActivity = activity;
        mRootLayout = (FrameLayout) activity.findViewById(android.R.id.content);

        if(startBackground)
            setupBackground();
    }

    public TutorialHelper(EVOActivity activity) {
        this(activity, true);
    }

    private void setupBackground() {
        mBackground = mActivity.getLayoutInflater().inflate(R.layout.tut_background, mRootLayout, false);
        mRootLayout.addView(mBackground);
    }

    public void show() {
        // The layout list is fetched on the first show() and cached for the later steps.
        if(mTutorialViews == null) {
            mTutorialViews = getTutorialViews();
        }

        // Example: with two layouts, the second tap moves the index to 2, so show() hides instead
        // of inflating.
        if(mCurrentView >= mTutorialViews.length) {
            hide();
        } else {
            if(mView != null) {
                removeOldView();
            }

            // Inflate new view
            mView = mActivity.getLayoutInflater().inflate(mTutorialViews[mCurrentView],
                    mRootLayout, false);
            mView.setOnClickListener(this);
            mView.setClickable(true);

            // Set button OnClick if given
            View button = mView.findViewById(R.id.skip_tutorial);
            if(button != null)
                button.setOnClickListener(this);

            mRootLayout.addView(mView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_tutorial:
                hide();
                break;
            default:
                mCurrentView++;
                show();
                break;
        }
    }

    public void hide() {
        mRootLayout.removeView(mView);
        mView = null;

        if(mBackground != null)
            mRootLayout.removeView(mBackground);
    }

    public abstract int[] getTutorialViews();

    private void removeOldView() {
        View oldView = mView;
        mView = null;
        mRootLayout.removeView(oldView);
    }
}
