/*
 * Snooze-dialog tutorial of five overlays that starts without the background layer and, once
 * hidden, clears its preference flag and shows the snooze dialog it was given.
 */
package io.garvilin.android.tutorial;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.R;
import io.garvilin.android.dialog.SnoozeDialog;

public class SnoozeTutorialHelper extends TutorialHelper {

    private SnoozeDialog mSnoozeDialog;
    private static final int[] mTutorialViews = {
        R.layout.tut_sn_general,
        R.layout.tut_sn_today,
        R.layout.tut_sn_tomorrow,
        R.layout.tut_sn_next_week,
        R.layout.tut_sn_selected_time
    };

    public SnoozeTutorialHelper(EVOActivity activity, SnoozeDialog dialog) {
        // Passing false skips setupBackground, so hide() finds no background view to remove.
        super(activity, false);

        mSnoozeDialog = dialog;
    }

    @Override
    public void hide() {
        super.hide();

        // Turn off snooze tutorial
        mActivity.getPreferenceManager().setSnoozeTutorial(false);

        // Show main dialog after hide
        mSnoozeDialog.show();
    }

    @Override
    public int[] getTutorialViews() {
        return mTutorialViews;
    }
}
