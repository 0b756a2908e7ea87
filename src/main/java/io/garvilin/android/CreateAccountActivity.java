/*
 * Runs account creation in one container. It opens on the email provider list, and loadInboxSetup
 * swaps that for LoadInboxFragment carrying the new account's id under EVO_ACCOUNT_ID.
 */
package io.garvilin.android;

import android.app.FragmentTransaction;
import android.os.Bundle;

import io.garvilin.android.fragments.EmailProviderListFragment;
import io.garvilin.android.fragments.LoadInboxFragment;

public class CreateAccountActivity extends EVOActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_activity);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new EmailProviderListFragment())
                    .commit();
        }
    }

    public void loadInboxSetup(long evoAccountId) {
        LoadInboxFragment fragment = new LoadInboxFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(EVO_ACCOUNT_ID, evoAccountId);
        fragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // replace removes the provider list from the container, and with no back-stack entry, Back
        // does not bring it back.
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }
}
