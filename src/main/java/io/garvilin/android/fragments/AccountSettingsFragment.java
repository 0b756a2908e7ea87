/*
 * Account settings screen built with AndroidAnnotations, which injects the @ViewById fields, wires
 * the @Click methods and calls setupViews once the layout exists. It loads one account from the
 * "account_id" argument and lets the user edit the signature, which is saved on pause or when the
 * field loses focus. It opens child screens for name, description and password, deletes the
 * account, and changes the avatar. The avatar path runs through onActivityResult: gallery and crop
 * results carry a bitmap or a URI, while a camera shot is first written to a temp file and then
 * sent to a crop activity. mTempImageName carries that file's name across these steps and is kept
 * in the instance state.
 */
package io.garvilin.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;

import io.garvilin.android.AuthorizeWebViewActivity;
import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EmailListActivity;
import io.garvilin.android.R;
import io.garvilin.android.cache.TempImageCache;
import io.garvilin.android.drawer.MenuDrawer;
import io.garvilin.android.utility.ViewUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

@EFragment(R.layout.account_settings)
public class AccountSettingsFragment extends EVOFragment implements View.OnFocusChangeListener {
    /**
     * Argument key for this fragment's account id. Child screens get their id under
     * "evo_account_id" instead.
     */
    public static final String ACCOUNT_ID = "account_id";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int CAMERA_REQUEST = 1000;
    public static final int LIBRARY_REQUEST = 1001;
    public static final int CROP_REQUEST = 1002;
    /**
     * Used both as the suffix of the camera temp file name and as the instance-state key that
     * stores that name.
     */
    public static final String TEMP_IMAGE_NAME = "temp_avatar_image.png";

    @ViewById(R.id.signature)
    EditText mSignatureEditText;

    @ViewById(R.id.account_name)
    View mAccountNameView;

    @ViewById(R.id.account_description)
    View mAccountDescriptionView;

    @ViewById(R.id.password)
    View mPasswordView;

    @ViewById(R.id.delete_account)
    Button mDeleteAccountButton;

    @ViewById(R.id.re_authorize)
    View mReAuthorizeAccountView;

    @ViewById(R.id.avatar)
    ImageView mAvatarImageView;

    @ViewById(R.id.photo_icon)
    View mPhotoView;

    @ViewById(R.id.library_icon)
    View mGalleryView;

    @ViewById(R.id.password_text)
    TextView mPasswordTextView;

    private EVOAccount mAccount;
    private List<EVOAccount> mAccounts;
    private ProgressDialog mProgressDialog;

    /**
     * Name of the current camera temp file. It is set by loadCameraIntent and needed later by the
     * crop and cleanup steps.
     */
    private String mTempImageName;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A fresh start clears leftover temp images. A recreated fragment instead restores the
        // temp file name, because a camera or crop result may be delivered to it.
        if (savedInstanceState == null) {
            TempImageCache.deleteTempDirectory();
        } else {
            mTempImageName = savedInstanceState.getString(TEMP_IMAGE_NAME);
        }

        long accountId = getArguments().getLong("account_id");
        mAccount = EVOActivity.getDaoSession().getEVOAccountDao().load(accountId);
    }

    @AfterViews
    void setupViews(){
        mAvatarImageView.setImageBitmap(mAccount.getAvatar(false));
        mSignatureEditText.setText(mAccount.getSignatureOrDefault());

        // Accounts on the Gmail IMAP host keep the re-authorize row and get a non-clickable
        // password label. Any other host hides re-authorize and shows a Password row with its
        // indicator and bottom-row background.
        if (mAccount.getHostName().equals("imap.gmail.com")){
            mPasswordTextView.setClickable(false);
        } else {
            mReAuthorizeAccountView.setVisibility(View.GONE);
            mPasswordTextView.setText("Password");
            mPasswordTextView.setTextColor(getResources().getColor(R.color.white));
            ViewUtil.setBackgroundAndKeepPadding(mPasswordView, R.drawable.bt_account_settings_bottom);
            View indicator = mPasswordView.findViewById(R.id.indicator);
            indicator.setVisibility(View.VISIBLE);
        }

        // setupViews runs each time the view is created. Coming back from the password screen,
        // which takes over this shared header button, therefore reattaches the listener that
        // simply leaves settings.
        mActivity.findViewById(R.id.settings_header_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentManager.popBackStack();
            }
        });
    }

    /**
     * Saves whatever text the field holds, including an empty string.
     */
    public void saveSignature(EditText view){
        String signature = view.getText().toString();
        mAccount.setSignature(signature);
        mAccount.save();
    }

    @Click(R.id.delete_account)
    void deleteAccount(){
        // Deletion proceeds only after the user confirms. The progress dialog opened here is
        // dismissed inside the destroy callback.
        new AlertDialog.Builder(getActivity()).setTitle("Are You Sure")
                .setMessage("Are you sure you want to remove this account?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        mProgressDialog = new ProgressDialog(getActivity());
                        mProgressDialog.setTitle("Please Wait");
                        mProgressDialog.setMessage("Deleting Account");
                        mProgressDialog.show();

                        deleteAccountAction();
                    }
                }).setNegativeButton("No", null).create().show();
    }

    private void deleteAccountAction(){
        // If the account being deleted is the active one, it is cleared as active before
        // destruction starts.
        if (mActivity.getActiveAccountId().equals(mAccount.getId())){
            mActivity.setActiveAccount(null);
        }

        mAccount.destroy(new Runnable() {
            @Override
            public void run() {
                // After destroy finishes, the remaining accounts are reloaded. If some remain and
                // none is active, the first one becomes active and its folder is reset. For
                // example, deleting the active account of two leaves the other one active.
                mAccounts = EVOAccount.loadAll();

                if (mAccounts.size() > 0){
                    if(mActivity.getActiveAccount() == null){
                        mActivity.setActiveAccount(mAccounts.get(0));
                        mActivity.setActiveFolder(null);
                    }
                }

                mProgressDialog.dismiss();

                // The cast requires the host activity to be an EmailListActivity. With an active
                // account, the drawer is refreshed and its folder reloaded; with none left,
                // loadNewAccount is called.
                EmailListActivity activity = ((EmailListActivity) mActivity);

                if(mActivity.getActiveAccount() != null){
                    activity.refreshDrawerImmediate();
                    DrawerFragment.loadFolder(mActivity, activity.getActiveFolder(), false);
                } else {
                    activity.loadNewAccount();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stored so that a camera capture started before recreation can still be cropped and its
        // temp file deleted.
        outState.putString(TEMP_IMAGE_NAME, mTempImageName);
    }

    @Override
    public void onPause(){
        super.onPause();

        // Hides the keyboard and saves the signature, so edits are kept even if the field never
        // lost focus.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        saveSignature(mSignatureEditText);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        // Saves the signature when its field loses focus; gaining focus is ignored.
        switch (view.getId()){
            case R.id.signature:
                if (!isFocused) {
                    saveSignature((EditText)view);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results other than RESULT_OK are ignored. Gallery and crop results share one branch: the
        // bitmap is taken from the "data" extra if present, otherwise decoded from the returned
        // URI. If both fail, nothing is uploaded.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case LIBRARY_REQUEST:
                case CROP_REQUEST:
                    Bitmap image = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                    if (image == null && data.getData() != null) {
                        image = loadImage(data.getData());
                    }
                    if (image != null) {
                        uploadAvatarImage(image);
                    }
                    break;
                case CAMERA_REQUEST:
                    // A camera result only means the photo was written to the temp file. Cropping
                    // it produces a second result under CROP_REQUEST.
                    handleCameraResponse();
                    break;
            }
        }
    }

    @Click(R.id.account_description)
    void loadAccountDescription(){
        // Each child screen gets this account's id and replaces the drawer's content view with
        // slide animations. It is added to the back stack so that Back returns here.
        AccountDescriptionFragment fragment = new AccountDescriptionFragment();
        Bundle args = new Bundle();

        args.putLong("evo_account_id", mAccount.getId());
        fragment.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.addToBackStack(null);
        ft.replace(MenuDrawer.getFragmentViewId(), fragment);
        ft.commit();
    }

    @Click(R.id.account_name)
    void loadAccountName(){
        // Same pattern as the description screen, for the account name.
        AccountNameFragment fragment = new AccountNameFragment();
        Bundle args = new Bundle();

        args.putLong("evo_account_id", mAccount.getId());
        fragment.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.addToBackStack(null);
        ft.replace(MenuDrawer.getFragmentViewId(), fragment);
        ft.commit();
    }

    @Click(R.id.password)
    void loadAccountPassword(){
        // Same pattern, for the password screen, which also takes over the header done button.
        AccountPasswordFragment fragment = new AccountPasswordFragment();
        Bundle args = new Bundle();

        args.putLong("evo_account_id", mAccount.getId());
        fragment.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.addToBackStack(null);
        ft.replace(MenuDrawer.getFragmentViewId(), fragment);
        ft.commit();
    }

    @Click(R.id.re_authorize)
    void reauthorizeAccount() {
        // Starts the authorization web view with a fixed account_type extra; no result is
        // requested back.
        Intent intent = new Intent(getActivity(), AuthorizeWebViewActivity.class);
        intent.putExtra("account_type", 1001);
        startActivity(intent);
    }

    @Click(R.id.library_icon)
    void loadLibraryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        setIntentOptionsForCrop(intent);

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), LIBRARY_REQUEST);
    }

    @Click(R.id.photo_icon)
    void loadCameraIntent(){
        // A millisecond timestamp is prefixed, so each capture uses a fresh file name, for example
        // 12345temp_avatar_image.png.
        mTempImageName = new Date().getTime() + TEMP_IMAGE_NAME;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera to write the full image to this URI rather than return it
        // in the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, (TempImageCache.getTempImageUri(mTempImageName)));

        try{
            startActivityForResult(intent, CAMERA_REQUEST);
        } catch (ActivityNotFoundException e){
            new AlertDialog.Builder(getActivity()).setTitle("Camera not available.")
                .setMessage("This feature requires a camera. It appears your device does not have one.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
            .show();
        }
    }

    private void uploadAvatarImage(Bitmap image){
        // After the upload, the avatar view is refreshed from the account and the camera temp file
        // named by mTempImageName is removed.
        mAccount.uploadAvatar(image);
        mAvatarImageView.setImageBitmap(mAccount.getAvatar(false));
        TempImageCache.deleteTempImage(mTempImageName);
        Toast toast = Toast.makeText(getActivity(), "Avatar Uploaded", Toast.LENGTH_SHORT);
        toast.show();
    }

    private Bitmap loadImage(Uri uri){
        // Returns null on an I/O error, and decodeStream also yields null for data it cannot
        // decode, so the caller checks for null.
        try {
            InputStream stream = mActivity.getContentResolver().openInputStream(uri);
            Bitmap image = BitmapFactory.decodeStream(stream);
            stream.close();
            return image;
        } catch (IOException e) {
            return null;
        }
    }

    private void handleCameraResponse(){
        // Sends the camera's temp file to the crop action. The cropped bitmap comes back under
        // CROP_REQUEST.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(TempImageCache.getTempImageUri(mTempImageName), "image/*");

        setIntentOptionsForCrop(intent);

        startActivityForResult(intent, CROP_REQUEST);
    }

    private void setIntentOptionsForCrop(Intent intent){
        // Asks the picker or crop activity for a square 1:1 crop scaled to 100 by 100 pixels.
        // "return-data" asks for the bitmap in the "data" extra, which onActivityResult reads
        // first.
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", true);
    }
}
