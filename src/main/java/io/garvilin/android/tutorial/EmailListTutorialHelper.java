/*
 * Shows the email-list tutorial as seven overlays in the listed order, and clears the email-list
 * tutorial preference flag when hidden.
 */
package io.garvilin.android.tutorial;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.R;

public class EmailListTutorialHelper extends TutorialHelper {

    private static final int[] mTutorialViews = {
            R.layout.tut_folders,
            R.layout.tut_drafts,
            R.layout.tut_delete,
            R.layout.tut_archive,
            R.layout.tut_shake,
            R.layout.tut_quick_action_bar_tap,
            R.layout.tut_quick_action_bar
    };

    public EmailListTutorialHelper(EVOActivity activity) {
        super(activity);
    }

    @Override
    public void hide() {
        super.hide();
        // Runs after the base class has removed the overlay, whether the user pressed skip or
        // stepped past the last page.
        mActivity.getPreferenceManager().setEmailListTutorial(false);
    }

    @Override
    public int[] getTutorialViews() {
        return mTutorialViews;
    }


}
