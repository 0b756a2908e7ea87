/*
 * Two-step tutorial for the email view screen, shown with the background layer, that clears its
 * preference flag when hidden by skip or after the last step.
 */
package io.garvilin.android.tutorial;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.R;

public class ViewEmailTutorialHelper extends TutorialHelper {

    private static final int[] mTutorialViews = {
            R.layout.tut_view,
            R.layout.tut_reply_all,
    };

    public ViewEmailTutorialHelper(EVOActivity activity) {
        super(activity);
    }

    @Override
    public void hide() {
        super.hide();
        mActivity.getPreferenceManager().setViewEmailTutorial(false);
    }

    @Override
    public int[] getTutorialViews() {
        return mTutorialViews;
    }
}
