/*
 * Base fragment that registers itself with its hosting EVOActivity and keeps that class's static
 * activity reference current across create, resume and result callbacks, forwarding back presses
 * and preference lookups to the activity.
 */
package io.garvilin.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.manager.PreferenceManager;

public class EVOFragment extends Fragment {
	EVOActivity mActivity;
	EVOFragment self;
	FragmentManager mFragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		mActivity = (EVOActivity) getActivity();
		
		// The static reference is set here only when none exists yet; onResume overwrites it
		// unconditionally.
		if (EVOActivity.getActivity() == null) {
			EVOActivity.setActivity(mActivity);
		}
		
		self = this;
		mFragmentManager = getActivity().getFragmentManager();

		mActivity.setFragment(this);
	}

	public void onBackPressed() {
		mActivity.onBackPressed(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mActivity = (EVOActivity) getActivity();
		mActivity.setFragment(this);

		EVOActivity.setActivity(mActivity);
		EVOActivity.initDb(mActivity);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Uses the mActivity field saved in onCreate or onResume rather than calling getActivity
	    // again.
	    EVOActivity.setActivity(mActivity);
	}
	
	public PreferenceManager getPreferenceManager() {
		return mActivity.getPreferenceManager();
	}
}
