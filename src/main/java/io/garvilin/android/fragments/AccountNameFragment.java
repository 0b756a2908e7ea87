/*
 * Loads an account by the id in the fragment's arguments, shows its sender name in an editable
 * field, and writes the edited text back to the account when the fragment pauses. The account is
 * loaded in onCreate, before onCreateView reads it to fill the field.
 */
package io.garvilin.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.R;

public class AccountNameFragment extends EVOFragment {
    private EditText mNameEditText;
    private EVOAccount mAccount;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The creator must put the account id under this key in the arguments bundle.
        long accountId = getArguments().getLong("evo_account_id");
        mAccount = EVOActivity.getDaoSession().getEVOAccountDao().load(accountId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.account_name, container, false);

        mNameEditText = (EditText) view.findViewById(R.id.account_name);
        mNameEditText.setText(mAccount.getFromName());

        return view;
    }

    public void saveName(){
        // Reads the field inflated in onCreateView, so this must not run before the view exists.
        String name =  mNameEditText.getText().toString();
        mAccount.setFromName(name);
        mAccount.save();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saving on every pause keeps edits when the user leaves the screen.
        saveName();
    }
}
