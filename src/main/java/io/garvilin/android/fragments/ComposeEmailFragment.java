/*
 * Runs the email compose screen inside its host activity. It reads the launch intent for a stored
 * message id, a compose type and any shared text, subject or stream, then sets up recipients, the
 * web-view body and the subject. Recipients are held on the activity and redrawn from there on
 * each ordinary resume. Body and subject are handed to the Callbacks host on pause and put back
 * when the view is rebuilt. Image attachments come from the gallery, the camera or a share, and
 * are kept in a file list that stays index-aligned with the thumbnail row. Sending goes through a
 * ComposeMessage whose success or failure callback closes the activity or restores the send
 * button, and backing out of a changed new message or draft saves it as a draft.
 */
package io.garvilin.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.R;
import io.garvilin.android.android.layout.EVOLinearLayout;
import io.garvilin.android.cache.AvatarCache;
import io.garvilin.android.cache.TempImageCache;
import io.garvilin.android.javascript.EmailMessageJavascript;
import io.garvilin.android.pojo.Address;
import io.garvilin.android.pojo.ComposeMessage;
import io.garvilin.android.utility.BitmapUtility;
import io.garvilin.android.utility.ViewUtil;
import io.garvilin.android.webviewClients.EVOWebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fragment is its own listener for clicks, focus changes, editor actions and subject edits,
 * and also the ComposeMessage callback target, so each handler below branches on the view id it
 * receives.
 */
public class ComposeEmailFragment extends EVOFragment implements TextView.OnEditorActionListener,
        View.OnClickListener, View.OnFocusChangeListener, TextWatcher, ComposeMessage.Callbacks {
    /**
     * Intent extra key for the compose type, one of REPLY to DRAFT below; when it is absent,
     * setupVars falls back to NEW.
     */
    public static final String TYPE = "type";
    /**
     * Intent extra key for one address that onCreate adds as a TO recipient.
     */
    public static final String EMAIL_ADDRESS = "email_address";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int SELECT_PICTURE = 1001, CAMERA_REQUEST = 1000;
    /**
     * REPLY may still fill every reply-all recipient, depending on the reply-all preference read
     * in onCreate.
     */
    public static final int REPLY = 1, REPLY_ALL = 2, FORWARD = 3, NEW = 4, DRAFT = 5;
    /**
     * Size in dp of the grey overflow circle; onCreate scales it by screen density, so 25 at
     * density 2 becomes 50 px.
     */
    public static final int GREY_ICON_HEIGHT = 25;
    public static final int GREY_ICON_WIDTH = 25;
    /**
     * Suffix for camera temp files; the current millisecond time is put in front, so a time of 123
     * gives "123compose".
     */
    private static final String TEMP_IMAGE_NAME = "compose";
    private int mType;
    private TextView mContactFillerText;
    private View mSend;
    private ProgressBar mSendProgressBar;
    private ViewGroup mContactsPreview;
    private EVOWebView mReplyView;
    private EVOMessage mMessage;
    private TextView mSubjectView;
    /**
     * Holds 0 when the intent carries no message id, and then no stored message is loaded.
     */
    private Long mMessageId;
    private ComposeMessage mComposeMessage;
    private View mPhotosButton, mLibraryButton;
    private View mPullTab, mAttachmentContainer;
    private View mAttachmentButton, mAttachmentDivider;
    private ViewGroup mAttachmentImageContainer;
    /**
     * True only when the activity was started with ACTION_SEND.
     */
    private boolean mIsShare = false;
    /**
     * Set when a picker or camera result arrives, so the next onResume keeps the current focus and
     * contact row instead of resetting them.
     */
    private boolean mIsActivityOnResult = false;
    private List<byte[]> mAttachments;
    /**
     * Shared stream from a share intent; setupViews consumes it once and then nulls it, so
     * rebuilding the view does not attach it again.
     */
    private Uri mExtraStream;
    private String mExtraSubject;
    private String mExtraText;
    /**
     * Name of the pending camera file, set before the camera starts and read back when its result
     * arrives.
     */
    private String mTempImageName;
    /**
     * Files to send, in the same order as the thumbnails in mAttachmentImageContainer; the remove
     * listener depends on that order.
     */
    private List<File> mFileAttachments = new ArrayList<File>();
    /**
     * Pixel sizes of the overflow circle, derived from GREY_ICON_HEIGHT and GREY_ICON_WIDTH times
     * density.
     */
    private int mGretyIconHeight;
    private int mGreyIconWidth;
    private TextView mFolderName;
    private Callbacks mCallbacks;
    /**
     * Set by subject edits or by a body that differs from the starting HTML; onBackPressed uses it
     * to decide whether to save a draft.
     */
    private boolean mIsChanged = false;
    /**
     * HTML the body starts with, as returned by the EVOMessage setup call; onBackPressed compares
     * the current body against it.
     */
    private String mStartHtml;
    /**
     * Body content carried across view rebuilds through the Callbacks host.
     */
    private String mWebViewContent;

    /**
     * Reads the launch intent. The message id defaults to 0 and the type to NEW. Text, subject and
     * stream extras are read only for ACTION_SEND, so for any other launch they stay null.
     */
    private void setupVars() {
        Intent in = mActivity.getIntent();
        mMessageId = in.getLongExtra("evo_message_id", 0);
        mType = in.getIntExtra(ComposeEmailFragment.TYPE, ComposeEmailFragment.NEW);
        if (in.getAction() != null) {
            mIsShare = in.getAction().equals(Intent.ACTION_SEND);
            if (mIsShare) {
                mExtraText = in.getStringExtra(Intent.EXTRA_TEXT);
                mExtraSubject = in.getStringExtra(Intent.EXTRA_SUBJECT);
                mExtraStream = (Uri) in.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        }
    }

    /**
     * The host activity must implement Callbacks; if it does not, this cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (Callbacks) activity;
    }

    /**
     * With a message id, loads the stored message and sets the activity's recipients by type.
     * REPLY takes the reply-all addresses when the reply-all preference is on, and otherwise only
     * the reply address. REPLY_ALL takes the reply-all addresses, and DRAFT restores the draft's
     * addresses. FORWARD and NEW leave the recipients as they are. An EMAIL_ADDRESS extra is then
     * appended as a TO recipient.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupVars();
        if (mMessageId != 0) {
            mMessage = EVOActivity.getDaoSession().getEVOMessageDao().load(mMessageId);
            if (mType == REPLY){
                if (mActivity.getPreferenceManager().getReplyAll()) {
                    mActivity.setEmailAddresses(mMessage.getReplyToAllAddresses());
                } else {
                    List<Address> addresses = new ArrayList<Address>();
                    addresses.add(mMessage.getReplyAddress());
                    mActivity.setEmailAddresses(addresses);
                }
            } else if (mType == REPLY_ALL) {
                mActivity.setEmailAddresses(mMessage.getReplyToAllAddresses());
            } else if (mType == DRAFT) {
                mActivity.setEmailAddresses(mMessage.getDraftAddresses());
            }
        }
        if (getActivity().getIntent().getStringExtra(EMAIL_ADDRESS) != null) {
            mActivity.addEmailLAddress(getActivity().getIntent().getStringExtra(EMAIL_ADDRESS), Address.TO);
        }
        mAttachments = new ArrayList<byte[]>();
        // Empties the temp image directory once per fragment creation, before any capture can
        // start here, so earlier camera files are not kept.
        TempImageCache.deleteTempDirectory();
        float density = getResources().getDisplayMetrics().density;
        // The result is truncated to int, so at density 1.5 the value 25 becomes 37 px.
        mGretyIconHeight = (int) (GREY_ICON_HEIGHT * density);
        mGreyIconWidth = (int) (GREY_ICON_WIDTH * density);
    }

    /**
     * These header views sit in the activity's layout, not the fragment's, so they are looked up
     * on the activity. This must run before setupViews, which attaches listeners to them.
     */
    private void initHeader() {
        mSend = mActivity.findViewById(R.id.send_container);
        mSendProgressBar = (ProgressBar) mActivity.findViewById(R.id.send_progress_bar);
        mContactsPreview = (ViewGroup) mActivity.findViewById(R.id.contact_preview);
        mFolderName = (TextView) mActivity.findViewById(R.id.folder_name_header);
        mContactFillerText = (TextView) mActivity.findViewById(R.id.contact_filler_text);
        mPullTab = mActivity.findViewById(R.id.compose_pull_tab);
    }

    /**
     * Order matters here. setupViews binds the views first. The type-specific EVOMessage setup
     * then fills the view and returns the starting HTML. Finally, any body and subject saved in
     * the host override what the setup produced.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        initHeader();

        EVOLinearLayout view = (EVOLinearLayout) inflater.inflate(R.layout.compose_email_fragment, container, false);

        setupViews(view);

        if (mCallbacks.getComposeContent() != null) {
            mWebViewContent = mCallbacks.getComposeContent();
        }
        // When a stored message is loaded with any other type, mStartHtml is not set here, and
        // onBackPressed then skips its change check.
        if (mMessage != null) {
            if (mType == REPLY || mType == REPLY_ALL) {
                mStartHtml = mMessage.setupReply(view);
            } else if (mType == FORWARD) {
                mStartHtml = mMessage.setupForward(view);
            } else if (mType == DRAFT) {
                mStartHtml = mMessage.setupDraft(view);
            }
        } else {
            // A new message uses the share extras for its text and subject; for a non-share launch
            // both extras are null.
            mStartHtml = EVOMessage.setupNew(view, mExtraText, mExtraSubject);
        }

        // Content saved in onPause replaces the freshly set-up body, for example after coming back
        // from contact selection.
        if (mWebViewContent != null) {
            mReplyView.sendJavascript("loadContent", mWebViewContent);
        }
        if (mCallbacks.getSubject() != null) {
            mSubjectView.setText(mCallbacks.getSubject());
        }
        // Reset last, because the setText above fires afterTextChanged, which would otherwise mark
        // the message changed.
        mIsChanged = false;
        return view;
    }

    private void setupViews(View view) {
        mReplyView = (EVOWebView) view.findViewById(R.id.compose_email);
        // Exposes EmailMessageJavascript to the page under the name "android".
        mReplyView.addJavascriptInterface(new EmailMessageJavascript(mReplyView), "android");
        mSubjectView = (TextView) view.findViewById(R.id.subject);
        mPhotosButton = view.findViewById(R.id.compose_photo_icon);
        mLibraryButton = view.findViewById(R.id.compose_library_icon);
        mAttachmentImageContainer = (ViewGroup) view.findViewById(R.id.compose_image_preview_container);
        mAttachmentButton = view.findViewById(R.id.attachment_icon);
        mAttachmentContainer = view.findViewById(R.id.compose_attachment_container);
        mAttachmentDivider = view.findViewById(R.id.compose_attachment_divider);
        mPhotosButton.setOnClickListener(this);
        mLibraryButton.setOnClickListener(this);
        mAttachmentButton.setOnClickListener(this);
        mReplyView.setOnFocusChangeListener(this);
        mSubjectView.setOnFocusChangeListener(this);
        mSubjectView.setOnEditorActionListener(this);
        mSubjectView.addTextChangedListener(this);
        mSend.setOnClickListener(this);
        mContactsPreview.setOnClickListener(this);
        mContactFillerText.setOnClickListener(this);

        // One detector serves both the pull tab and the contact row, so a downward fling on either
        // one opens contact selection.
        final GestureDetector detector = new GestureDetector(getActivity(), new SwipeDetector());
        mPullTab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        mContactsPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        // the attachments already added, shown again on the new view
        List<File> files = mFileAttachments;
        // The list is swapped out before re-adding because addImage appends to mFileAttachments.
        // Looping over the same list would change it while iterating it, and would duplicate
        // entries. With two saved files, the new list ends with two entries that match the two
        // rebuilt thumbnails.
        mFileAttachments = new ArrayList<File>();
        for (File file : files) {
            addImage(file);
        }

        // share intent
        if (mExtraStream != null) {
            File sharedFile = null;
            // A content URI is resolved through the media store DATA column, and a file URI uses
            // its path directly. Any other form attaches nothing.
            if (mExtraStream.toString().contains("content://")) {
                String path = getRealPathFromURI(mExtraStream);
                sharedFile = path == null ? null : new File(path);
            } else if (mExtraStream.toString().contains("file://")) {
                sharedFile = new File(mExtraStream.getPath());
            }
            // A file that resolves inside the app's own data directory, or a path that cannot be
            // resolved, is not attached.
            if (sharedFile != null && !isInAppDataDir(sharedFile)) {
                addImage(sharedFile);
            }
            mExtraStream = null;
        }

    }


    /**
     * Send email
     */
    private void sendEmail() {
        // With no recipients, shows an alert and sends nothing. Otherwise it builds a
        // ComposeMessage from the activity's recipients, the body's full content and the subject.
        // It then maps the compose type and hands over the file list.
        if (mActivity.getEmailAdresses().size() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Oops - no contacts selected.")
                    .setMessage("Please select an email address.")
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        } else {
            String content = mReplyView.getContent();
            mComposeMessage = new ComposeMessage(mActivity, mActivity.getEmailAdresses(), content,
                    mSubjectView.getText().toString());
            mComposeMessage.setCallbacks(this);
            if (mType == REPLY || mType == REPLY_ALL) {
                mComposeMessage.setType(ComposeMessage.REPLY);
                // Only replies take the send-and-archive preference; forwards, drafts and new
                // messages leave archiving unset.
                mComposeMessage.setShouldArchive(mActivity.getPreferenceManager().getSendAndArchive());
                mComposeMessage.setEVOMessage(mMessage);
            } else if (mType == FORWARD) {
                mComposeMessage.setType(ComposeMessage.FORWARD);
                mComposeMessage.setEVOMessage(mMessage);
            } else if (mType == DRAFT) {
                mComposeMessage.setType(ComposeMessage.DRAFT);
                mComposeMessage.setEVOMessage(mMessage);
            } else {
                mComposeMessage.setType(ComposeMessage.NEW);
            }
            mComposeMessage.setAttachments(mFileAttachments);
            // On the first reply ever sent, asks whether to enable send and archive. Either answer
            // records the choice and then sends, so the send waits for the dialog.
            if (!mActivity.getPreferenceManager().getHasSentMessage() &&
                    mComposeMessage.getType() == ComposeMessage.REPLY) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("This is your first reply!");
                builder.setMessage("Would you like to enable send and archive?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.getPreferenceManager().setHasSentMessage(true);
                        mActivity.getPreferenceManager().setSendAndArchive(true);
                        mComposeMessage.setShouldArchive(true);
                        sendMessage();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.getPreferenceManager().setHasSentMessage(true);
                        mActivity.getPreferenceManager().setSendAndArchive(false);
                        mComposeMessage.setShouldArchive(false);
                        sendMessage();
                    }
                });
                builder.create().show();
            } else {
                sendMessage();
            }
        }
    }

    /**
     * Swaps the send button for a progress bar only when send() returns true; onSuccess or
     * onFailure later settle the outcome.
     */
    private void sendMessage() {
        if (mComposeMessage.send()) {
            mSend.setVisibility(View.GONE);
            mSendProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts SelectContactsFragment to select contacts
     */
    private void loadContacts() {
        // A replace on the back stack means back returns here, and the following onResume redraws
        // the contact row.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.replace(R.id.fragment_box, new SelectContactsFragment());
        ft.addToBackStack("select_contacts");
        ft.commit();

    }

    /**
     * Both strings are normalised by removing newlines and <br> tags. The body counts as changed
     * when the normalised start HTML no longer contains it; for example, a start of
     * "<p>Hi</p><br>" and a body of "<p>Hi</p>" count as unchanged. Only NEW and DRAFT messages
     * save a draft, and nothing is saved when either string is null.
     */
    @Override
    public void onBackPressed() {
        String content = mReplyView.getBodyContent();
        if (content != null && mStartHtml != null) {
            content = content.replace("\n", "").replace("<br>","").trim();
            mStartHtml = mStartHtml.replace("\n", "").replace("<br>","").trim();
            if (!mStartHtml.contains(content)) {
                mIsChanged = true;
            }
            if (mIsChanged && (mType == NEW || mType == DRAFT)) {
                saveAsDraft();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The fragment's view must still exist here, since getView() supplies the window token for
        // hiding the keyboard.
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onPause();
        // Stores the body and subject in the host so onCreateView can restore them after this view
        // is destroyed, for example while contact selection replaces the fragment.
        mWebViewContent = mReplyView.getContent();
        mCallbacks.setComposeContent(mWebViewContent);
        mCallbacks.setSubject(mSubjectView.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header and pull tab are set on every resume, since another fragment may have changed
        // the header.
        mActivity.setHeader(R.id.header_compose_email);
        mPullTab.setVisibility(View.VISIBLE);
        // A return from the picker or camera only clears the flag. Any other resume redraws
        // contacts, then puts focus on the body for reply or forward after 500 ms, or on the
        // subject with the keyboard after 200 ms.
        if (mIsActivityOnResult) {
            mIsActivityOnResult = false;
        } else {
            populateContacts();
            if (mType == REPLY || mType == REPLY_ALL || mType == FORWARD) {
                mReplyView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusWebview();
                    }
                }, 500);
            } else {
                mSubjectView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSubjectView.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mSubjectView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 200);
            }
        }

    }

    /**
     * Populates the header with the contacts selected
     */
    private void populateContacts() {
        // Existing child views are removed first, so each call rebuilds the row from the
        // activity's current recipients.
        mContactsPreview.removeAllViews();
        // if there are no addresses show the filler text
        if (mActivity.getEmailAdresses().size() == 0) {
            mContactFillerText.setVisibility(View.VISIBLE);
        } else {
            mContactFillerText.setVisibility(View.GONE);
        }

        // loop through adding contact items
        int size = mActivity.getEmailAdresses().size();
        int contactSize;
        // At most 5 avatars are shown below density 2, and 6 at density 2 or above.
        if(getResources().getDisplayMetrics().density < 2){
            contactSize = 5;
        } else {
            contactSize = 6;
        }
        if (size > contactSize) {
            size = contactSize;
        }
        for (int i = 0; i < size; i++) {
            Address address = mActivity.getEmailAdresses().get(i);
            View view = mActivity.getLayoutInflater().inflate(R.layout.contact_preview, null);
            TextView emailAddress = (TextView) view.findViewById(R.id.email_address);
            ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
            Bitmap avatarBitmap = AvatarCache.loadAvatarByEmail(address.getAddress());
            if (avatarBitmap != null) {
                avatar.setImageBitmap(avatarBitmap);
            }
            mContactsPreview.addView(view);
            // With more than one recipient only avatars are shown; a single recipient also shows
            // its address text.
            if (mActivity.getEmailAdresses().size() > 1) {
                emailAddress.setVisibility(View.GONE);
            } else {
                emailAddress.setText(address.getAddress());
            }
        }
        // The overflow chip counts the recipients not shown: with 8 recipients at density 2, six
        // avatars appear with "+2".
        if (mActivity.getEmailAdresses().size() > contactSize) {
            View view = mActivity.getLayoutInflater().inflate(R.layout.contact_overflow, mContactsPreview, false);
            ImageView circle = (ImageView) view.findViewById(R.id.grey_circle);
            TextView contactCount = (TextView) view.findViewById(R.id.contact_count);
            ViewUtil.drawCircleColorBitmap(circle, mActivity.getResources().getColor(R.color.light_grey_4), mGreyIconWidth, mGreyIconWidth);
            contactCount.setText("+" + (mActivity.getEmailAdresses().size() - size));
            mContactsPreview.addView(view);
        }

    }

    /**
     * Setup Image scaling and add to bottom of screen
     *
     * @param file - path to the file
     */
    private void addImage(File file) {
        // Appends to mFileAttachments and adds exactly one thumbnail, which keeps list indexes and
        // child indexes aligned.
        if (mAttachmentDivider.getVisibility() == View.GONE) {
            mAttachmentDivider.setVisibility(View.VISIBLE);
        }
        mFileAttachments.add(file);
        // determine the size of the image
        float dp = getResources().getDisplayMetrics().density;
        // The thumbnail is decoded for a 50 dp square, so at density 3 the sampler is asked for
        // 150 by 150 px.
        int width = (int) (50 * dp);
        int height = (int) (50 * dp);

        // inflate the image layout
        FrameLayout imageContainer = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.compose_attachment_image, mAttachmentImageContainer, false);
        ImageView view = (ImageView) imageContainer.findViewById(R.id.image);
        ImageView removeImage = (ImageView) imageContainer.findViewById(R.id.remove_image);

        // decode the image and apply to the proper image view
        Bitmap bitmap = BitmapUtility.decodeSampledBitmapFromFile(file, width, height);
        view.setImageBitmap(bitmap);
        // A single shared listener removes a thumbnail and its file by position.
        removeImage.setOnClickListener(mAttachmentImageListener);

        // add the image to the screen
        mAttachmentImageContainer.addView(imageContainer);
    }

    /**
     * Resolves the picked image to a file and adds it as an attachment
     *
     * @param data - result intent from the image picker
     */
    private void loadGalleryImage(Intent data) {
        // Tries the media store DATA path first and falls back to the URI's own path. Only an
        // existing regular file outside the app's data directory is attached; anything else shows
        // a toast.
        Uri selectedImageUri = data.getData();

        // media store path, falling back to the uri path
        String fileManagerString = getPath(selectedImageUri);
        if (fileManagerString == null) {
            fileManagerString = selectedImageUri.getPath();
        }

        File file = new File(fileManagerString);
        if (file.isFile() && !isInAppDataDir(file)) {
            addImage(file);
        } else {
            Toast.makeText(mActivity, "The image failed to load.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Called after getting an image
     *
     * @param requestCode - code to see which type of image
     * @param resultCode  - result set
     * @param data        - data from previous activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. The flag is set for any OK result, even one with an
        // unmatched request code.
        if (resultCode == Activity.RESULT_OK) {
            mIsActivityOnResult = true;
            switch (requestCode) {
                case SELECT_PICTURE:
                    loadGalleryImage(data);
                    break;
                case CAMERA_REQUEST:
                    // The camera writes to the file named in onClick just before launch, so it is
                    // read back under that same name.
                    addImage(TempImageCache.getFile(mTempImageName));
                    break;
            }
        }
    }

    /**
     * Moves focus from the subject to the message body on the "next" action
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // The subject's Next action moves focus into the web body and is consumed by returning
        // true. Any other view or action returns false, leaving default handling in place.
        switch (view.getId()) {
            case R.id.subject:
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    focusWebview();
                    return true;
                }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_container:
                sendEmail();
                break;
            case R.id.compose_library_icon:
                Intent intent = new Intent();
                // Show only images, no videos or anything else
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Always show the chooser (if there are multiple options available)
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                break;
            case R.id.compose_photo_icon:
                try {
                    // A fresh time-based name per capture gives each photo its own temp file. The
                    // output URI tells the camera where to write it.
                    mTempImageName = (new Date()).getTime() + TEMP_IMAGE_NAME;
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, TempImageCache.getTempImageUri(mTempImageName));
                    startActivityForResult(intent, CAMERA_REQUEST);
                } catch (ActivityNotFoundException ex) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Camera not available.")
                            .setMessage("This feature requires a camera. It appears your device does not have one.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichbutton) {
                                }
                            })
                            .show();
                }
                break;
            case R.id.attachment_icon:
                toggleAttachments();
                break;
            // Tapping either contact header view opens contact selection.
            case R.id.contact_preview:
            case R.id.contact_filler_text:
                loadContacts();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing the body or the subject hides the attachment tray.
        switch (v.getId()) {
            case R.id.compose_email:
            case R.id.subject:
                if (hasFocus) {
                    mAttachmentContainer.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Hides the keyboard if showing, then toggles the attachments after a small delay
     */
    private void toggleAttachments() {
        // The keyboard is hidden at once. The tray toggle runs 100 ms later through a Handler on
        // the calling thread, and focus is cleared right away, before the toggle runs.
        mActivity.hideKeyboard();
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAttachmentContainer.getVisibility() == View.VISIBLE) {
                    mAttachmentContainer.setVisibility(View.GONE);
                } else {
                    mAttachmentContainer.setVisibility(View.VISIBLE);
                }
            }
        }, 100);
        if (getActivity().getCurrentFocus() != null) {
            getActivity().getCurrentFocus().clearFocus();
        }
    }

    /**
     * Get the path to the selected image
     *
     * @param uri - uri to the selected image
     * @return - String - path to selected image
     */
    public String getPath(Uri uri) {
        // Queries the DATA column and returns the first row's path. It returns null when the
        // resolver gives no cursor, which lets loadGalleryImage fall back to the URI path.
        // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        } else
            return null;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim;
        // A nextAnim of 0 means no animation resource, so null is returned and the framework
        // applies no custom animator.
        if (nextAnim == 0) {
            anim = null;
        }else {
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            if (enter) {
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }
        }
        return anim;
    }

    /**
     * Focuses the webview for typing, then shows the keyboard once the focus script has run
     */
    private void focusWebview() {
        // Native focus is requested before the page's focus() script is run, and the keyboard is
        // shown in the script's completion runnable.
        mReplyView.requestFocus();
        mReplyView.sendJavascript("focus()", new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mReplyView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any subject edit marks the message changed, including programmatic setText calls.
        mIsChanged = true;
    }

    /**
     * Host-side storage for the body and subject, which outlives this fragment's view. A null from
     * either getter keeps the content that the message setup produced.
     */
    public interface Callbacks {
        public String getComposeContent();

        public String getSubject();

        public void setComposeContent(String content);

        public void setSubject(String subject);
    }

    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Threshold in pixels per second that compared with the fling velocities.
         */
        private final int MIN_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // A fling counts when vertical speed is over 200 and above horizontal speed. Only a
            // downward fling (positive velocityY) opens contacts, but any qualifying vertical
            // fling is consumed; for example, velocityY -300 with velocityX 50 returns true and
            // does nothing.
            if (Math.abs(velocityY) > MIN_VELOCITY && Math.abs(velocityY) > Math.abs(velocityX)) {
                if (velocityY > 0) {
                    swipeDown();
                }
                result = true;
            }
            return result;
        }

        private void swipeDown() {
            loadContacts();
        }
    }

    /**
     * Saves the current message as a draft
     */
    private void saveAsDraft() {
        // Removes the last two <br> tags, one at a time from the end, so "a<br>b<br><br>" becomes
        // "a<br>b". A stored message whose boxed draft flag is true is updated in place with body,
        // subject, current date and account, and then gets its addresses. A null or false flag
        // stores a new draft instead.
        String content = mReplyView.getBodyContent();
        content = deleteLastOccurrence(content, "<br>");
        content = deleteLastOccurrence(content, "<br>");
        if (mMessage !=null && mMessage.getIsDraft() != null && mMessage.getIsDraft()) {
            mMessage.setBodyHtml(content);
            mMessage.setSubject(mSubjectView.getText().toString());
            mMessage.setDate(new Date());
            mMessage.setEVOAccountId(mActivity.getActiveAccountId());
            mMessage.update();
            mMessage.setAddresses(mActivity.getEmailAdresses());
        } else {
            EVOMessage.saveAsDraft(mActivity.getEmailAdresses(),
                    mSubjectView.getText().toString(), content,
                    mActivity.getActiveAccountId());
        }
        Toast.makeText(getActivity(), "Draft Saved", Toast.LENGTH_SHORT).show();
    }

    public static String deleteLastOccurrence(String input, String toDelete) {
        // Returns the input unchanged when toDelete is absent, and otherwise cuts out only the
        // last match: "x<br>y<br>" gives "x<br>y". A null input throws NullPointerException.
        int index = input.lastIndexOf(toDelete);
        return index < 0 ? input : input.substring(0, index) + input.substring(index + toDelete.length());
    }

    @Override
    public void onSuccess(ComposeMessage message) {
        // Returns RESULT_OK with the launching intent to the caller, then closes the compose
        // activity.
        mActivity.setResult(Activity.RESULT_OK, mActivity.getIntent());
        mActivity.finish();
    }

    @Override
    public void onFailure(ComposeMessage message) {
        // Brings back the send button that sendMessage hid and hides the progress bar, so the user
        // can try again.
        mSend.setVisibility(View.VISIBLE);
        mSendProgressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Whoops");
        builder.setMessage("Your message failed to send, Please try again.");
        builder.setPositiveButton("Ok", null);
        builder.create().show();
    }

    private View.OnClickListener mAttachmentImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the remove icon, its parent is the thumbnail frame, and the grandparent is the
            // preview container. The frame's index there equals its file's index, because addImage
            // appends to both together. Removing the second of three thumbnails drops file 1 and
            // child 1.
            final ViewGroup parent = (ViewGroup) v.getParent().getParent();
            int position = parent.indexOfChild((View) v.getParent());
            mFileAttachments.remove(position);
            if (mFileAttachments.size() == 0) {
                mAttachmentDivider.setVisibility(View.GONE);
            }
            parent.removeViewAt(position);
        }
    };

    private boolean isInAppDataDir(File file) {
        try {
            // Canonical paths resolve symbolic links and "..", so a path that climbs back into the
            // data directory is still caught.
            String dataDir = new File(mActivity.getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Matches the directory itself or anything beneath it; the added separator stops a
            // sibling such as "/d/app2/x" from matching "/d/app".
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as inside, so the file is not attached.
            return true;
        }
    }

    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(mActivity, contentUri, proj, null, null, null);
        // loadInBackground runs the query synchronously on the calling thread. A null cursor or an
        // empty result gives null, which setupViews treats as nothing to attach.
        Cursor cursor = loader.loadInBackground();
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return path;
    }

}
