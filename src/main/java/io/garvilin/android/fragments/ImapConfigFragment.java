/*
 * Collects the settings for a mail account from a form and checks that each field is filled. It
 * then builds an account object and asks that object to verify itself. onCreateView binds the form
 * fields and sends both button clicks to onClick, which either starts signIn or goes back. signIn
 * sets mAccount and mProgressDialog, then passes mCreateAccount to verify as a callback. That
 * callback reads both fields and then either saves the account and returns its id to the hosting
 * activity, or shows an error.
 */
package io.garvilin.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.R;

public class ImapConfigFragment extends EVOFragment implements View.OnClickListener {

    private View mCancelView;
    private View mSignInView;
    private EditText mName;
    private EditText mPassword;
    private EditText mEmail;
    private EditText mImap;
    private EditText mSmtp;
    private EditText mImapUsername;
    private EditText mImapPort;
    private int mAccountType;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the account that signIn builds; after a successful check the callback swaps in the
     * saved copy, whose id is the one returned.
     */
    private EVOAccount mAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.imap_account_credentials, container, false);
        mName = (EditText) view.findViewById(R.id.name);
        mPassword = (EditText) view.findViewById(R.id.password);
        mEmail = (EditText) view.findViewById(R.id.email);
        mImap = (EditText) view.findViewById(R.id.imap);
        mSmtp = (EditText) view.findViewById(R.id.smtp);
        mImapPort = (EditText) view.findViewById(R.id.imap_port);
        mImapUsername = (EditText) view.findViewById(R.id.imap_username);

        mSignInView = view.findViewById(R.id.sign_in);
        mSignInView.setOnClickListener(this);
        mCancelView = view.findViewById(R.id.cancel);
        mCancelView.setOnClickListener(this);
        return view;
    }

    /**
     * Does nothing when a field is empty, because validateFields has already shown the message by
     * then.
     */
    private void signIn() {
        boolean isReady = validateFields();
        if (isReady) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("Verifying Account");
            mProgressDialog.setMessage("Please Wait...");
            mProgressDialog.show();
            mAccount = new EVOAccount();
            // The auth and SSL settings are fixed and do not depend on anything typed into the
            // form.
            mAccount.setAuthType("plain");
            mAccount.setSslType("starttls");
            mAccount.setPort(Integer.parseInt(mImapPort.getText().toString()));
            mAccount.setIsDeleted(false);
            mAccount.setHostName(mImap.getText().toString());
            mAccount.setSmtpHostName(mSmtp.getText().toString());
            mAccount.setPassword(mPassword.getText().toString());
            // The email address is used as the account username, and the separate IMAP username is
            // stored next to it.
            mAccount.setUsername(mEmail.getText().toString());
            mAccount.setImapUsername(mImapUsername.getText().toString());
            mAccount.setFromName(mName.getText().toString());
            // The callback reads the result from mAccount and dismisses mProgressDialog, so both
            // must be set before this call.
            mAccount.verify(mCreateAccount);
        }
    }

    private Runnable mCreateAccount = new Runnable() {
        @Override
        public void run() {
            if (mAccount.getIsVerified()) {
                // Keeps the account returned by createOrUpdate so that the id put in the intent
                // belongs to the stored record.
                mAccount = EVOAccount.createOrUpdate(mAccount);
                mProgressDialog.dismiss();
                // Reuses the activity's own intent as the result, so the caller receives
                // evo_account_id along with RESULT_OK.
                Intent intent = mActivity.getIntent();
                intent.putExtra("evo_account_id", mAccount.getId());
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            } else {
                mProgressDialog.dismiss();
                // The error dialog is shown only while the fragment is still attached to an
                // activity.
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Validation Error")
                            .setMessage("Invalid email or password. Please try again.")
                            .setPositiveButton("Ok", null)
                            .create()
                            .show();
                }
            }
        }
    };

    /**
     * Checks the fields in a fixed order and reports only the first empty one; for example, if
     * both name and port are empty, only the name message is shown. Text made only of spaces
     * passes, because the length is checked without trimming.
     */
    private boolean validateFields() {
        boolean isReady = true;
        String msg = "";
        if (mName.getText().toString().length() == 0) {
            isReady = false;
            msg = "Please enter your name.";
        } else if (mEmail.getText().toString().length() == 0) {
            isReady = false;
            msg = "Please enter your email.";
        } else if (mPassword.getText().toString().length() == 0) {
            isReady = false;
            msg = "Please enter your password.";
        } else if (mImap.getText().toString().length() == 0) {
            isReady = false;
            msg = "Please enter your IMAP server's hostname.";
        } else if (mSmtp.getText().toString().length() == 0) {
            isReady = false;
            msg = "Please enter your SMTP server's hostname.";
        } else if (mImapPort.getText().toString().length() == 0) {
            isReady = false;
            msg = "Please enter your IMAP server's port.";
        } else if (mImapUsername.getText().toString().length() == 0) {
            isReady = false;
            msg = "Please enter your IMAP username.";
        }
        if (!isReady) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Whoops!")
                    .setMessage(msg)
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();
        }
        return isReady;
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.sign_in:
                signIn();
                break;
            case R.id.cancel:
                onBackPressed();
                break;
        }
    }
}
