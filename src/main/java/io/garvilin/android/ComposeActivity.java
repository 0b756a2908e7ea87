/*
 * Hosts ComposeEmailFragment in the main layout and holds the draft's subject and body for it
 * through the fragment's Callbacks getters and setters. The fragment is added only on a fresh
 * start.
 */
package io.garvilin.android;

import android.os.Bundle;

import io.garvilin.android.fragments.ComposeEmailFragment;

public class ComposeActivity extends EVOActivity implements ComposeEmailFragment.Callbacks {

    /**
     * These fields are null until the fragment sets them, and nothing saves them, so recreation of
     * the activity loses them.
     */
    private String mComposeContent;
    private String mSubject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setupHeaders();
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_box, new ComposeEmailFragment())
                    .commit();
        }
    }

    @Override
    public String getComposeContent() {
        return mComposeContent;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public void setComposeContent(String content) {
        mComposeContent = content;
    }

    @Override
    public void setSubject(String subject) {
        mSubject = subject;
    }
}
