/*
 * Does the view setup for AccountSettingsFragment. onCreateView keeps the root view, inflating
 * account_settings when the parent returns none. onViewCreated then looks up each widget into the
 * parent's fields and wires seven clickable views to the parent's handlers: delete, name,
 * description, password, re-authorize, gallery and camera. setupViews runs last, once every field
 * is filled. All lookups search the kept root, so they depend on onCreateView having run first.
 */
package io.garvilin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.garvilin.android.R;

public final class AccountSettingsFragment_ extends AccountSettingsFragment {

    /**
     * Root view from onCreateView that every lookup here searches; it is null until then.
     */
    private View contentView_;

    /**
     * Fields are assigned before the listeners and setupViews so that setupViews can use them; an
     * id missing from the layout leaves its field null.
     */
    private void afterSetContentView_() {
        mSignatureEditText = ((EditText) findViewById(R.id.signature));
        mAccountNameView = findViewById(R.id.account_name);
        mAccountDescriptionView = findViewById(R.id.account_description);
        mPasswordView = findViewById(R.id.password);
        mDeleteAccountButton = ((Button) findViewById(R.id.delete_account));
        mReAuthorizeAccountView = findViewById(R.id.re_authorize);
        mAvatarImageView = ((ImageView) findViewById(R.id.avatar));
        mPhotoView = findViewById(R.id.photo_icon);
        mGalleryView = findViewById(R.id.library_icon);
        mPasswordTextView = ((TextView) findViewById(R.id.password_text));
        {
            View view = findViewById(R.id.delete_account);
            // Each listener is attached only if its view exists, so a layout lacking one of these
            // ids still sets up, just without that click handler.
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AccountSettingsFragment_.this.deleteAccount();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.account_description);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AccountSettingsFragment_.this.loadAccountDescription();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.account_name);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AccountSettingsFragment_.this.loadAccountName();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.password);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AccountSettingsFragment_.this.loadAccountPassword();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.re_authorize);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AccountSettingsFragment_.this.reauthorizeAccount();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.library_icon);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AccountSettingsFragment_.this.loadLibraryIntent();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.photo_icon);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AccountSettingsFragment_.this.loadCameraIntent();
                    }

                }
                );
            }
        }
        setupViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the parent is used as is; only null makes this class inflate
        // account_settings unattached, leaving the attaching to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.account_settings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // super runs first, then the lookups, which need contentView_ already set by onCreateView.
        afterSetContentView_();
    }

    /**
     * Searches only the kept root view, so every id gives null until onCreateView has run.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

}
