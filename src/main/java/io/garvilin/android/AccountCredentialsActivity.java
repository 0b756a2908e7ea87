/*
 * Shows the credentials screen for adding an account, with a form picked by an int extra of the
 * starting intent. A fresh start puts an IMAP settings form or a sign-in form into the fragment
 * container.
 */
package io.garvilin.android;

import android.app.Fragment;
import android.os.Bundle;

import io.garvilin.android.fragments.ImapConfigFragment;
import io.garvilin.android.fragments.SignInFragment;

public class AccountCredentialsActivity extends EVOActivity {

    public static final String ACCOUNT_TYPE = "account_type";
    public static final int IMAP_ACCOUNT = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_activity);
        // After recreation the fragment manager restores the fragment itself, so adding one here
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment;
            // A missing extra reads as 0, so any value but IMAP_ACCOUNT (1002) opens
            // SignInFragment.
            if (getIntent().getIntExtra(ACCOUNT_TYPE, 0) == IMAP_ACCOUNT) {
                fragment = new ImapConfigFragment();
            } else {
                fragment = new SignInFragment();
            }
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
