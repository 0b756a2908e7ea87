/*
 * Builds and wires the views for one email message shown by ViewEmailFragment: a collapsed
 * summary, or an expanded view with a sanitized HTML body in an EVOWebView, reply, forward and
 * read-toggle actions, and an attachment section. expandView and shrinkView swap one form for the
 * other at the same index in the parent. Documents are opened from their local path with
 * ACTION_VIEW. Large ones not yet on disk are queued in DownloadManager, and a one-shot broadcast
 * receiver opens the result. Images are laid out two per row, then loaded on an AsyncTask and
 * bound to ImageViewHolder slots by index. Fields carry state between these steps:
 * mDownloadManager is set before the receiver queries it, and mImageAttachments is filled in the
 * background and later read by click handlers and FolderScanner.
 */
package io.garvilin.android.viewHelpers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.garvilin.android.EVOAttachment;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.FullscreenWebViewActivity;
import io.garvilin.android.R;
import io.garvilin.android.cache.AttachmentCache;
import io.garvilin.android.cache.AvatarCache;
import io.garvilin.android.fragments.ViewEmailFragment;
import io.garvilin.android.menu.popup.SaveAttachmentPopupMenu;
import io.garvilin.android.utility.Asset;
import io.garvilin.android.webviewClients.EVOWebView;
import io.garvilin.android.webviewClients.EVOWebviewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

public class ViewEmailViewHelper {
    private ViewEmailFragment mFragment;
    private EVOMessage mMessage;
    private DownloadManager mDownloadManager;
    /**
     * Id returned by DownloadManager.enqueue for the most recent large-document download; the
     * receiver compares broadcasts against the value captured when it was registered, not against
     * this field.
     */
    private long mEnqueue;
    private MediaScannerConnection mConnection;
    /**
     * Filled on the AsyncTask's background thread in handleImageAttachments; onPostExecute and
     * FolderScanner index into it with the same positions used for mAttachmentImageViews.
     */
    private List<EVOAttachment> mImageAttachments;
    /**
     * Rebuilt on every handleImageAttachments call, one holder per image slot in grid order, so
     * position i here matches image i of the loaded bitmaps.
     */
    private List<ImageViewHolder> mAttachmentImageViews;

    public ViewEmailViewHelper(ViewEmailFragment fragment, EVOMessage message) {
        mFragment = fragment;
        mMessage = message;
    }

    /**
     * Builds a fresh expanded view and puts it in messageView's place in the parent; the runnable
     * is forwarded to the web body's size-change callback.
     */
    public View expandView(View messageView, Runnable runnable) {
        View newView = populateViewMessage(false, runnable);
        expandShrinkView(messageView, newView);
        return newView;
    }

    public View shrinkView(View messageView) {
        View newView = populateCollapsedView(false);
        expandShrinkView(messageView, newView);
        return newView;
    }

    /**
     * When the count is positive the label reads, for example, "3 ATTACHMENTS" for a count of 3,
     * and both lists are rebuilt; a count of zero hides the whole container instead.
     */
    private void handleAttachments(View view) {
        View attachmentContainer = view.findViewById(R.id.attachment_container);
        long attachmentCount = mMessage.getAttachmentCount();

        if (attachmentCount > 0) {
            TextView attachmentCountView = (TextView) attachmentContainer.findViewById(R.id.attachment_count);
            attachmentCountView.setText(attachmentCount + " ATTACHMENTS");

            handleDocumentAttachments(attachmentContainer);
            handleImageAttachments(attachmentContainer);

        } else {
            attachmentContainer.setVisibility(View.GONE);
        }

    }

    private void handleDocumentAttachments(View attachmentContainer) {
        ViewGroup documentsContianer = (ViewGroup) attachmentContainer.findViewById(R.id.attachment_file_list);
        // Cleared first so repopulating an already inflated view does not duplicate entries.
        documentsContianer.removeAllViews();

        List<EVOAttachment> documents = mMessage.getDocumentAttachments();

        for (final EVOAttachment document : documents) {
            final View documentView = mFragment.getActivity().getLayoutInflater().inflate(R.layout.attachment_item, documentsContianer, false);

            final TextView fileType = (TextView) documentView.findViewById(R.id.filetype);
            TextView fileName = (TextView) documentView.findViewById(R.id.filename);
            TextView fileSize = (TextView) documentView.findViewById(R.id.filesize);

            fileType.setText(document.getExtension().toUpperCase());
            fileName.setText(document.getFilename());
            fileSize.setText(document.getHumanReadableByteCount());


            documentsContianer.addView(documentView);
            // Small files (under EVOAttachment.MEGABYTE) not yet on disk start downloading as soon
            // as the row is built; larger ones wait for a tap.
            if(!document.fileExists()  && document.getSize() < EVOAttachment.MEGABYTE) { //Automatically download file if size < ~1mb
                document.downloadFile();
            }

            documentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routing rule: a missing file of at least MEGABYTE goes through the system
                    // download manager, and every other case opens the local path, including a
                    // small file whose automatic download may still be running.
                    if (document.getSize() >= EVOAttachment.MEGABYTE && !document.fileExists()) { //Files > ~1mb
                        loadDocumentAttachmentInDownloadManager(document);
                    } else {
                        loadDocumentAttachment(document);
                    }
                }
            });

            documentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The popup for saving is offered only once the file is on disk; otherwise
                    // false is returned, so the long press is not consumed.
                    boolean handled = false;
                    if(document.fileExists()) {
                        SaveAttachmentPopupMenu menu = new SaveAttachmentPopupMenu(mFragment.getActivity(), v, document);
                        menu.show();
                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * Registers a receiver on the fragment's activity that reacts only to DOWNLOAD_COMPLETE
     * broadcasts whose download id equals enqueue; a missing id extra reads as 0 and is ignored.
     */
    private void setupBroadcastReceiver(final long enqueue) {
        BroadcastReceiver downloadFinished = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)
                        && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) == enqueue) {
                    // Unregistered on the first matching broadcast, so each enqueued download has
                    // exactly one receiver, which fires once whether the download succeeded or
                    // not.
                    context.unregisterReceiver(this);

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueue);
                    // Relies on mDownloadManager having been assigned in
                    // loadDocumentAttachmentInDownloadManager before the download was enqueued.
                    Cursor c = mDownloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // Only a successful download is opened, using the media type and local URI
                        // that DownloadManager recorded; other statuses are dropped silently.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String type = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                            Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                            loadDocumentAttachment(uri, type);
                        }
                    }
                    // Closed after the row is read, whether or not a row was found.
                    c.close();
                }
            }
        };
        mFragment.getActivity().registerReceiver(downloadFinished, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    /**
     * Queues the attachment URL with DownloadManager, saving into the app's external files
     * directory at attachments/<message id>/<sanitized file name>, then registers the completion
     * receiver for the returned id.
     */
    private void loadDocumentAttachmentInDownloadManager(EVOAttachment attachment) {
        mDownloadManager = (DownloadManager) mFragment.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachment.getAttachmentURL().toString()));
        request.setTitle(attachment.getFilename());
        request.setMimeType(attachment.getMimeType());

        // The per-message folder is created before the request targets a file inside it.
        AttachmentCache.createAttachmentFolder(attachment.getEVOMessageId());

        String fileName = attachmentFileName(attachment);
        request.setDestinationInExternalFilesDir(mFragment.getActivity(), null,  "attachments/" + attachment.getEVOMessageId() + "/" + fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        mEnqueue = mDownloadManager.enqueue(request);
        setupBroadcastReceiver(mEnqueue);

        // The attachment record is marked fetched and given its local path right after enqueueing,
        // before the download has finished, and is then persisted with update().
        attachment.setFetched(true);
        attachment.setLocalPath(AttachmentCache.getAttachmentFolder(attachment)+ "/" +fileName);
        attachment.update();
    }

    /**
     * Keeps only the last path segment of the stored name after turning backslashes into slashes,
     * so "docs\\2021/report.pdf" becomes "report.pdf"; a null name returns null.
     */
    private static String attachmentFileName(EVOAttachment attachment) {
        String name = attachment.getFilename();
        if (name == null) {
            return null;
        }
        return new File(name.replace('\\', '/')).getName();
    }

    /**
     * Hands the URI and MIME type to whatever app handles ACTION_VIEW; when none exists,
     * ActivityNotFoundException is caught and a dialog explains the problem instead.
     */
    private void loadDocumentAttachment(Uri documentLocation, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(documentLocation, type);
        try {
            mFragment.startActivity(intent);
        } catch(ActivityNotFoundException e) {

            new AlertDialog.Builder(mFragment.getActivity())
                    .setTitle("Can not open file.")
                    .setMessage("Android does not know how to open this file. Please visit the store and download an appropriate file viewer.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // Empty on purpose: the positive button already dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    private void loadDocumentAttachment(EVOAttachment attachment) {
        Uri documentLocation = Uri.parse("file://" + attachment.getLocalPath());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(attachment.getExtension());
        loadDocumentAttachment(documentLocation, type);
    }

    /**
     * Inflates one placeholder slot per image with a progress bar before any bitmap exists; the
     * bitmaps are loaded afterwards off the main thread.
     */
    private void handleImageAttachments(View attachmentContainer) {
        ViewGroup attachmentImages = (ViewGroup) attachmentContainer.findViewById(R.id.attachment_image_grid);
        attachmentImages.removeAllViews();

        ViewGroup imageRow = null;

        long imageCount = mMessage.getImageAttachmentsCount();
        mAttachmentImageViews = new ArrayList<>();

        for (int i = 0; i < imageCount; i++) {

            // Rows hold two images. With 3 images: i=0 makes row A; i=1 is odd, so row A is
            // attached; i=2 makes row B; i=2 is also the last index, so row B is attached with one
            // image.
            if (i % 2 == 0) {
                //create a new row
                imageRow = (ViewGroup) mFragment.getActivity().getLayoutInflater().inflate(R.layout.attachment_image_row, attachmentImages, false);
            }

            FrameLayout imageContainer = (FrameLayout) mFragment.getActivity().getLayoutInflater().inflate(R.layout.attachment_image, imageRow, false);
            ImageViewHolder holder = new ImageViewHolder();
            holder.container = (FrameLayout) imageContainer.findViewById(R.id.image_container);
            holder.imageView = (ImageView) imageContainer.findViewById(R.id.image);
            holder.progressBar = (ProgressBar) imageContainer.findViewById(R.id.progress_bar);
            mAttachmentImageViews.add(holder);

            imageRow.addView(imageContainer);

            // A row is attached once it is full (odd index) or when the last image has been
            // placed, so a trailing half row is not lost.
            if (i == imageCount - 1 || i % 2 == 1) {
                attachmentImages.addView(imageRow);
            }
        }

        //async load the images
        new AsyncTask<EVOMessage, Void, List<Bitmap>>() {

            @Override
            protected List<Bitmap> doInBackground(EVOMessage... params) {
                EVOMessage message = params[0];
                List<Bitmap> images = new ArrayList<>();
                // Missing images are fetched synchronously here, which is acceptable only because
                // this runs on the background thread.
                mImageAttachments = message.getImageAttachments();
                for (EVOAttachment attachment : mImageAttachments) {
                    if (!attachment.fileExists()) {
                        attachment.downloadFileImmediate();
                    }
                    images.add(AttachmentCache.loadAttachmentImage(attachment));
                }
                return images;
            }

            @Override
            public void onPostExecute(List<Bitmap> images) {
                // Binds bitmap i to holder i, so the background list must be in grid order and no
                // longer than the count used to build the holders.
                for (int i = 0; i < images.size(); i++) {
                    final int position = i;

                    final ImageViewHolder holder = mAttachmentImageViews.get(i);
                    holder.imageView.setImageBitmap(images.get(i));

                    holder.container.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            FolderScanner scanner = new FolderScanner(position);
                            mConnection = new MediaScannerConnection(mFragment.getActivity(), scanner);
                            // The connection is stored on the scanner before connect(), because
                            // onMediaScannerConnected uses it to start the scan.
                            scanner.mScannerConnection = mConnection;
                            mConnection.connect();
                        }
                    });

                    // The spinner is hidden only once the slot has its bitmap and click handler.
                    holder.progressBar.setVisibility(View.GONE);

                    // One popup per image, created up front and reused on every long press of that
                    // slot.
                    final SaveAttachmentPopupMenu popup = new SaveAttachmentPopupMenu(mFragment.getActivity(), holder.imageView, mImageAttachments.get(i));

                    holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            popup.show();
                            return true;
                        }
                    });

                }
            }

        }.execute(mMessage);
    }

    /**
     * Plain holder for the three views of one image slot, kept so onPostExecute can fill them
     * without searching the hierarchy again.
     */
    private static class ImageViewHolder {
        FrameLayout container;
        ImageView imageView;
        ProgressBar progressBar;
    }

    /**
     * Inflated with no parent; callers such as expandView attach the result themselves.
     */
    public View populateViewMessage(boolean shouldHideDivider, Runnable runnable) {
        View messageView = mFragment.getActivity().getLayoutInflater().inflate(R.layout.view_email_focused, null);

        TextView from = (TextView) messageView.findViewById(R.id.from);
        ImageView avatar = (ImageView) messageView.findViewById(R.id.avatar);
        View reply = messageView.findViewById(R.id.reply);
        View forward = messageView.findViewById(R.id.forward);
        View fromToContainer = messageView.findViewById(R.id.from_to_container);

        handleDateSection(messageView);

        reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessage.loadReply();
            }
        });

        // A tap replies to the sender; a long press replies to all and consumes the event.
        reply.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mMessage.loadReplyAll();
                return true;
            }
        });

        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessage.loadForward();
            }
        });

        from.setText(mMessage.getToFromSpan());
        avatar.setImageBitmap(AvatarCache.loadAvatarByEmail(mMessage.getEvoFromAddress().getEmail()));

        EVOWebView body = (EVOWebView) messageView.findViewById(R.id.body);

        // A pinch opens FullscreenWebViewActivity with the same sanitized HTML, started for a
        // result under ViewEmailFragment.FULLSCREEN_WEBVIEW_REQUEST.
        body.setSimplePinchGesture(new EVOWebView.SimplePinchGesture() {
            @Override
            public void onPinch(EVOWebView webView) {
                Intent intent = new Intent(mFragment.getActivity(), FullscreenWebViewActivity.class);
                intent.putExtra("web_view_content", ViewEmailViewHelper.getHtml(mMessage));
                mFragment.startActivityForResult(intent, ViewEmailFragment.FULLSCREEN_WEBVIEW_REQUEST);
            }
        });
        body.setOnSizeChanged(runnable);
        body.setDoubleTabZoomEnabled(false);
        // Setup and loading run only when the web view has no client yet. If a client is already
        // present, the view is just made visible and its current content is kept.
        if (body.isWebViewClientSet()) {
            body.setVisibility(View.VISIBLE);
        } else {
            body.setWebViewClient(new EVOWebviewClient());
            body.setVisibility(View.VISIBLE);
            body.getSettings().setLoadWithOverviewMode(true);
            body.getSettings().setUseWideViewPort(true);
            // Scale 1 with overview mode and a wide viewport starts the page zoomed out to fit its
            // width.
            body.setInitialScale(1);
            body.setHorizontalScrollBarEnabled(false);
            body.setVerticalScrollBarEnabled(false);
            TextView bodyPreview = (TextView) messageView.findViewById(R.id.body_preview);
            bodyPreview.setVisibility(View.GONE);
            EVOMessage.configureWebview(body);
            // The asset URL serves as the base, so relative references in the template resolve
            // against the app's assets.
            body.loadDataWithBaseURL("file:///android_asset/message_view.html", getHtml(mMessage), "text/html", "utf-8", null);
        }

        // The divider is hidden only after the layout is fully built.
        if (shouldHideDivider) mMessage.hideMessageDivider(messageView);

        handleAttachments(messageView);

        fromToContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails();
            }
        });

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails();
            }
        });


        return messageView;
    }

    public void showDetails() {
        // The font size is changed after show(), because the dialog's message TextView only exists
        // once the dialog has been shown.
        AlertDialog dialog = new AlertDialog.Builder(mFragment.getActivity())
                .setTitle("Details")
                .setMessage(mMessage.getContactDetails())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    /**
     * Fills the message_view.html asset template by replacing [[BODY]] with the HTML body, or with
     * the plain text with breaks when there is no HTML, after filtering it with Jsoup.clean
     * against EVOMessage.SENDER_HTML.
     */
    public static String getHtml(EVOMessage message) {
        String html;
        if (message.getBodyHtml() == null) {
            html = Asset.readFile("message_view.html").replace("[[BODY]]", Jsoup.clean(message.getPlainMessageWithBreaks(), EVOMessage.SENDER_HTML));
        } else {
            html = Asset.readFile("message_view.html").replace("[[BODY]]", Jsoup.clean(message.getBodyHtml(), EVOMessage.SENDER_HTML));
        }

        return html;
    }

    /**
     * Returns null when the fragment has no activity, so callers must handle a null view.
     */
    public View populateCollapsedView(boolean shouldHideDivider) {
        View messageView = null;

        if (mFragment.getActivity() != null) {
            messageView = mFragment.getActivity().getLayoutInflater().inflate(R.layout.view_email_collapsed, null);

            TextView from = (TextView) messageView.findViewById(R.id.from);
            TextView date = (TextView) messageView.findViewById(R.id.date);
            TextView body = (TextView) messageView.findViewById(R.id.body);

            ImageView avatar = (ImageView) messageView.findViewById(R.id.avatar);

            String fromName;
            // Shows "Me" when the sender's address equals the account username exactly
            // (case-sensitive); otherwise shows the sender's display name.
            if (mMessage.getEvoFromAddress().getEmail().equals(mMessage.getEvoAccount().getUsername())) {
                fromName = "Me";
            } else {
                fromName = mMessage.getEvoFromAddress().getName();
            }

            from.setText(fromName);
            date.setText(mMessage.getDisplaytime());
            body.setText(mMessage.getBodyPreview());
            avatar.setImageBitmap(AvatarCache.loadAvatarByEmail(mMessage.getEvoFromAddress().getEmail()));

            if (shouldHideDivider) {
                mMessage.hideMessageDivider(messageView);
            }
        }
        return messageView;
    }


    /**
     * Swaps v for newView at the same child index, so the message keeps its place in the list.
     */
    private void expandShrinkView(View v, View newView) {
        ViewGroup parent = (ViewGroup) v.getParent();
        int index = parent.indexOfChild(v);

        parent.removeView(v);

        // When the replaced view was the parent's second child (index 1), the new view's divider
        // is hidden.
        if (index == 1) newView.findViewById(R.id.divider).setVisibility(View.GONE);
        parent.addView(newView, index);
    }

    private void handleDateSection(View messageView) {
        final TextView date = (TextView) messageView.findViewById(R.id.date);
        View dateContainer = messageView.findViewById(R.id.date_container);
        final ImageView dateIcon = (ImageView) messageView.findViewById(R.id.date_icon);

        date.setText(mMessage.getDisplaytime());

        setDateViews(dateIcon, date);


        // A tap flips the stored read flag, then repaints icon and color from the new state.
        dateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessage.toggleRead();
                setDateViews(dateIcon, date);
            }
        });
    }

    /**
     * Read messages get the plain clock icon and light grey text; unread ones get the active clock
     * and blue text.
     */
    private void setDateViews(ImageView dateIcon, TextView date) {
        if (mMessage.getIsRead()) {
            dateIcon.setImageResource(R.drawable.ic_clock);
            date.setTextColor(mFragment.getResources().getColor(R.color.light_grey_4));
        } else {
            dateIcon.setImageResource(R.drawable.ic_clock_active);
            date.setTextColor(mFragment.getResources().getColor(R.color.blue_1));
        }
    }

    /**
     * Scans the local file of image mPosition so the media store assigns it a URI, then opens that
     * URI with ACTION_VIEW and disconnects.
     */
    private class FolderScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private int mPosition;
        private MediaScannerConnection mScannerConnection;

        public FolderScanner(int position) {
            mPosition = position;
        }

        @Override
        public void onMediaScannerConnected() {

            mScannerConnection.scanFile(mImageAttachments.get(mPosition).getLocalPath(), "image/*");
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // The viewer is started with the URI the scanner returned; the scanner connection is
            // closed afterwards.
            mFragment.startActivity(intent);
            mScannerConnection.disconnect();
        }
    }

}
