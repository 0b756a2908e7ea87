/*
 * Shows one email: a fresh start adds ViewEmailFragment to the view_email_activity layout, and
 * recreation keeps the restored one.
 */
package io.garvilin.android;

import android.os.Bundle;

import io.garvilin.android.fragments.ViewEmailFragment;

public class ViewEmailActivity extends EVOActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_email_activity);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_box, new ViewEmailFragment())
                    .commit();
        }
    }
}
