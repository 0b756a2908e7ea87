/*
 * Collects a name, email and password, checks that none is empty, and asks an account object to
 * verify the credentials against fixed mail-server settings. A tap on the sign-in view runs
 * validation and then verification. The verify call gets mCreateAccount as its callback, which
 * reads the mAccount and mProgressDialog fields that signIn set, so signIn must run first. On
 * success the saved account's id goes back to the host activity as its result and the activity
 * finishes. On failure an alert is shown and the form stays open for another try.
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

public class SignInFragment extends EVOFragment implements View.OnClickListener {

    private int mAccountType;

    private View mSignInView;
    private View mCancelView;
    private EditText mName;
    private EditText mPassword;
    private EditText mEmail;
    /**
     * Built in signIn, then replaced in mCreateAccount by the stored copy that createOrUpdate
     * returns; that copy's id is what goes back to the activity.
     */
    private EVOAccount mAccount;
    private ProgressDialog mProgressDialog;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.account_credentials, container, false);

        mName = (EditText) view.findViewById(R.id.name);
        mPassword = (EditText) view.findViewById(R.id.password);
        mEmail = (EditText) view.findViewById(R.id.email);

        mSignInView = view.findViewById(R.id.sign_in);
        mSignInView.setOnClickListener(this);

        mCancelView = view.findViewById(R.id.cancel);
        mCancelView.setOnClickListener(this);

        return view;
    }

    /**
     * When a field is empty this does nothing beyond the alert that validateFields shows.
     * Otherwise the progress dialog stays up until mCreateAccount dismisses it, on either outcome.
     * The typed email becomes the account's username, while the server, port and security settings
     * are fixed here.
     */
    private void signIn() {
        if (validateFields()) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("Verifying Account");
            mProgressDialog.setMessage("Please Wait...");
            mProgressDialog.show();

            mAccount = new EVOAccount();
            mAccount.setAuthType("plain");
            mAccount.setSslType("starttls");
            mAccount.setPort(993);
            mAccount.setIsDeleted(false);
            mAccount.setHostName("imap.mail.yahoo.com");
            mAccount.setSmtpHostName("smtp.mail.yahoo.com");
            mAccount.setPassword(mPassword.getText().toString());
            mAccount.setUsername(mEmail.getText().toString());
            mAccount.setFromName(mName.getText().toString());
            mAccount.verify(mCreateAccount);
        }
    }

    /**
     * Passed to verify as the completion callback. It receives no result and checks getIsVerified
     * instead, so it relies on verify having updated mAccount before running it.
     */
    private Runnable mCreateAccount = new Runnable() {
        public void run() {
            if(mAccount.getIsVerified()) {
                mAccount = EVOAccount.createOrUpdate(mAccount);
                mProgressDialog.dismiss();
                // The activity's own launch intent is reused as the result, carrying the new
                // account id under evo_account_id.
                Intent intent = mActivity.getIntent();
                intent.putExtra("evo_account_id", mAccount.getId());
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            } else {
                mProgressDialog.dismiss();
                new AlertDialog.Builder(getActivity())
                    .setTitle("Validation Error")
                    .setMessage("Invalid email or password. Please try again.")
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();
            }
        }
    };

    /**
     * Checks the fields in the order name, email, password and reports only the first empty one;
     * with name and password both blank, only the name message appears. Text is not trimmed, so a
     * field holding only spaces passes.
     */
    private boolean validateFields() {
        boolean ret = true;
        String message = "";

        if (mName.getText().toString().length() == 0) {
            message = "Please enter your name.";
            ret = false;
        } else if (mEmail.getText().toString().length() == 0) {
            message = "Please enter your email.";
            ret = false;
        } else if (mPassword.getText().toString().length() == 0) {
            message = "Please enter your password.";
            ret = false;
        }

        if(!ret) {
            new AlertDialog.Builder(getActivity())
                .setTitle("Whoops!")
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .create()
                .show();
        }

        return ret;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in:
                signIn();
                break;
            case R.id.cancel:
                onBackPressed();
                break;
        }
    }
}
