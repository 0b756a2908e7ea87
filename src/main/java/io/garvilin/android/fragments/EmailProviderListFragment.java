/*
 * Lets the user pick an email provider while adding an account, launching a provider-specific
 * sign-in activity for a result. The first button opens AuthorizeWebViewActivity and the other two
 * open AccountCredentialsActivity with different account types. When either request returns
 * RESULT_OK, the returned account id is handed to CreateAccountActivity to continue with inbox
 * setup. The heading text shows only when the host intent's first_account extra is true or absent.
 */
package io.garvilin.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.garvilin.android.AccountCredentialsActivity;
import io.garvilin.android.AuthorizeWebViewActivity;
import io.garvilin.android.CreateAccountActivity;
import io.garvilin.android.R;
import io.garvilin.android.utility.MixpanelUtility;

public class EmailProviderListFragment extends EVOFragment implements View.OnClickListener {
    public static final int WEB_AUTH_REQUEST = 1001;
    public static final int ACCOUNT_CRED_REQUEST = 1002;

    private View mGmailAccountView;
    private View mYahooAccountView;
    private View mImapAccountView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sends an intro-viewed event through MixpanelUtility each time the fragment is created.
        MixpanelUtility.viewedIntro(getActivity());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.email_provider_list_fragment, container, false);

        TextView addAccountText = (TextView) view.findViewById(R.id.add_account_text);
        // The heading font comes from the host activity, so mActivity must be attached before the
        // view is built.
        Typeface tf = mActivity.getProximaNovaBold();
        addAccountText.setTypeface(tf);

        mGmailAccountView = view.findViewById(R.id.gmail_account_button);
        mGmailAccountView.setOnClickListener(this);

        mYahooAccountView = view.findViewById(R.id.yahoo_account_button);
        mYahooAccountView.setOnClickListener(this);

        mImapAccountView = view.findViewById(R.id.imap_account_button);
        mImapAccountView.setOnClickListener(this);

        // The extra defaults to true, so the heading is hidden only when a caller such as
        // DrawerFragment.loadAddAccount passes false.
        if (! getActivity().getIntent().getBooleanExtra("first_account", true)) {
            addAccountText.setVisibility(View.GONE);
        }

        return view;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            // Both request codes end the same way; a result without "evo_account_id" passes 0L to
            // loadInboxSetup.
            switch(requestCode) {
                case WEB_AUTH_REQUEST: // gmail account
                case ACCOUNT_CRED_REQUEST: // yahoo or imap account
                    ((CreateAccountActivity)mActivity).loadInboxSetup(data.getLongExtra("evo_account_id", 0L));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.gmail_account_button:
                loadGmail();
                break;
            case R.id.yahoo_account_button:
                loadYahoo();
                break;
            case R.id.imap_account_button:
                loadImap();
                break;
            default:
                break;
        }
    }

    private void loadGmail() {
        // Web authorization returns through onActivityResult under WEB_AUTH_REQUEST.
        Intent intent = new Intent(getActivity(), AuthorizeWebViewActivity.class);
        intent.putExtra("account_type", 1001);
        startActivityForResult(intent, WEB_AUTH_REQUEST);
    }

    private void loadYahoo() {
        Intent intent = new Intent(getActivity(), AccountCredentialsActivity.class);
        intent.putExtra("account_type", 1001);
        startActivityForResult(intent, ACCOUNT_CRED_REQUEST);
    }

    private void loadImap() {
        Intent intent = new Intent(getActivity(), AccountCredentialsActivity.class);
        // Same credentials screen as loadYahoo, but with the IMAP account type so it asks for
        // server settings.
        intent.putExtra("account_type", AccountCredentialsActivity.IMAP_ACCOUNT);
        startActivityForResult(intent, ACCOUNT_CRED_REQUEST);
    }
}
