/*
 * Lets the user type a new password for an account and keeps it only if the account verifies with
 * it. Saving starts from the activity's header done button or from the keyboard's done action, and
 * both call savePassword. savePassword shows a progress dialog and runs the account's verify call
 * with the new password already set. Its callback then either updates the account and returns to
 * the previous screen, or restores the old password and shows an error. An empty field just goes
 * back without changing anything.
 */
package io.garvilin.android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.R;

public class AccountPasswordFragment extends EVOFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private EditText mPasswordEditText;
    private EVOAccount mAccount;
    private View mDoneView;
    ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        long accountId = getArguments().getLong("evo_account_id");
        mAccount = EVOActivity.getDaoSession().getEVOAccountDao().load(accountId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.account_password, container, false);

        mPasswordEditText = (EditText) view.findViewById(R.id.password);
        mPasswordEditText.setOnEditorActionListener(this);

        // The done button is in the activity's header, not in this layout, so this screen replaces
        // whatever click listener the previous screen attached to it.
        mDoneView = mActivity.findViewById(R.id.settings_header_done);
        mDoneView.setOnClickListener(null);
        mDoneView.setOnClickListener(this);

        return view;
    }

    public void savePassword(){
        // Stops here once the fragment is detached, because the dialogs and fragment manager calls
        // below need an activity.
        if (getActivity() == null)
            return;

        // Kept so that a failed verification can put the previous password back.
        final String oldPassword = mAccount.getPassword();
        String password =  mPasswordEditText.getText().toString();

        if (password.length() == 0){
            getFragmentManager().popBackStack();
        } else {
            // The new password is set before verify so that the check runs against it.
            mAccount.setPassword(password);
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("Verifying Account");
            mProgressDialog.setMessage("Please Wait...");
            mProgressDialog.show();

            mAccount.verify(new Runnable() {
                @Override
                public void run() {
                    // The callback may run after the user has left this screen, so the steps that
                    // need the activity are guarded by a getActivity check.
                    if (mAccount.getIsVerified()) {
                        mAccount.update();
                        mAccount.create(null);
                        mProgressDialog.dismiss();
                        if (getActivity() != null) {
                            getFragmentManager().popBackStack();
                        }
                    } else {
                        mProgressDialog.dismiss();
                        mAccount.setPassword(oldPassword);

                        if (getActivity() != null) {
                            new AlertDialog.Builder(getActivity()).setPositiveButton("OK", null)
                                    .setTitle("Error").setMessage("Password invalid. Please try again.")
                                    .create().show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.settings_header_done:
                savePassword();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only IME_ACTION_DONE on the password field counts as handled. Returning false for any
        // other action lets the system apply its default behaviour.
        boolean handled = false;
        switch (textView.getId()){
            case R.id.password:
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    savePassword();
                    handled = true;
                }
                break;
        }
        return handled;
    }
}
