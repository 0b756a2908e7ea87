/*
 * Holds one outgoing email, with its addresses, subject, HTML body, attachment files and related
 * message, and posts it as form data to the API's /messages endpoint. send checks connectivity,
 * builds the parameters with getRequestParams and posts asynchronously; on success it updates the
 * related EVOMessage according to mType and notifies the optional Callbacks, and on failure it
 * shows an API error toast and notifies them. For REPLY, FORWARD and DRAFT, setEVOMessage must be
 * called before send, because those paths use that message.
 */
package io.garvilin.android.pojo;

import android.app.AlertDialog;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ParamObject;
import com.loopj.android.http.RequestParams;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.ToastFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ComposeMessage {

	public static final int NEW = 10001;
	public static final int REPLY = 10002;
	public static final int FORWARD = 1003;
	public static final int DRAFT = 1004;

	private String mMessage;
	private String mSubject;
	private List<File> mAttachments = new ArrayList<File>();
	private List<Address> mAddresses;
	private EVOMessage mEVOMessage;
	private int mType = NEW;
	private EVOAccount mActiveAccount;
	private EVOActivity mActivity;
	private Callbacks mCallbacks;
	private boolean mShouldArchive = false;

	/**
	 * Both methods are called from the response handler once the post finishes.
	 */
	public interface Callbacks {
		void onSuccess(ComposeMessage composeMessage);
		void onFailure(ComposeMessage composeMessage);
	}

	public ComposeMessage(EVOActivity activity, List<Address> addresses, String message, String subject) {
		this.mMessage = message;
		this.mSubject = subject;
		this.mAddresses = addresses;
		this.mActiveAccount = activity.getActiveAccount();
		this.mActivity = activity;
	}

	/**
	 * Returns true as soon as the request is queued, not when it is delivered; false only when
	 * offline, after a dialog is shown. The outcome arrives later through Callbacks.
	 */
	public boolean send() {
		if (!isOnline()) {
			return false;
		}

		AsyncHttpClient client = new AsyncHttpClient();
		// The timeout is 45000 ms, that is 45 seconds.
		client.setTimeout(45000);

		String url = EVOActivity.getApiUrl() + "/messages";
		RequestParams params = getRequestParams();

		DebugLog.v("URL: " + url);
		Toast.makeText(EVOActivity.getActivity(), "Sending message...", Toast.LENGTH_LONG).show();

		client.post(url, params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String response) {
					DebugLog.v("Success: " + response);
					if (mType == REPLY) {
						mEVOMessage.replied();
					} else if (mType == FORWARD) {
						mEVOMessage.forwarded();
					}

					// A sent draft is destroyed; a reply or forward is archived only when
					// mShouldArchive is set; a NEW message changes nothing.
					if (mType == DRAFT) {
						mEVOMessage.destroy();
					} else if (mType == REPLY || mType == FORWARD) {
						if (mShouldArchive) {
							mEVOMessage.archive();
						}
					} 
					
					if (mCallbacks != null) {
						mCallbacks.onSuccess(ComposeMessage.this);
					}

				}
				public void onFailure(Throwable e, String response) {
					DebugLog.v("Error: " + e.toString());
					DebugLog.v("Error: " + response);
					ToastFactory.apiError(mActivity);
					if (mCallbacks != null) {
						mCallbacks.onFailure(ComposeMessage.this);
					}
				}
			});
		return true;
	}

	private RequestParams getRequestParams() {
		RequestParams params = new RequestParams();
		params.put("account_username", mActiveAccount.getUsername());
		params.put("account_password", mActiveAccount.getPassword());
		params.put("last_known_uid", "0");
		// Each address becomes one array entry with a name and an email; any type other than TO or
		// CC is sent as bcc.
		for (Address address : mAddresses) {
			ParamObject paramObject;
			if (address.getType() == Address.TO) {
				paramObject = new ParamObject("message[to][]");
			} else if (address.getType() == Address.CC) {
				paramObject = new ParamObject("message[cc][]");
			} else {
				paramObject = new ParamObject("message[bcc][]");
			}
			paramObject.put("name", address.getName());
			paramObject.put("email", address.getAddress());
			params.add(paramObject);
		}
		int index = 0;
		// Files are named image-0.png, image-1.png and so on; index grows even when a file is
		// missing, so if the second of three is missing the sent names are image-0.png and
		// image-2.png.
		for (File file : mAttachments) {
			try {
				params.add("message[attachments][]", file, "image-" + index + ".png");
			} catch (FileNotFoundException e) {
				DebugLog.v("Attachment Not Found");
				Toast.makeText(mActivity, "An attachment was not found and is not sent", Toast.LENGTH_SHORT).show();
			}
			index += 1;
		}
		// A reply links the original's message id as in_reply_to, a forward as references; other
		// types add neither.
		if (mType == REPLY) {
			params.put("message[in_reply_to][]", mEVOMessage.getMessageId());
		} else if (mType == FORWARD) {
			params.put("message[references][]", mEVOMessage.getMessageId());
		}
		params.put("message[from][name]", mActiveAccount.getFromName());
		// The from address is the account's username.
		params.put("message[from][email]", mActiveAccount.getUsername());
		params.put("message[subject]", mSubject);
		params.put("message[body][html]", mMessage);

		return params;
	}

	/**
	 * Both the check and the user notice: when there is no network it shows a dialog and returns
	 * false, so send stops before any request.
	 */
	private boolean isOnline() {
		if (mActivity.isNetworkAvailable()) {
			return true;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("No Internet Access");
			builder.setMessage("We are having trouble sending your message. Please check your internet access and try again.");
			builder.setPositiveButton("Ok", null);
			builder.create().show();
			return false;
		}
	}

	public EVOMessage getEVOMessage() {
		return mEVOMessage;
	}

	public void setEVOMessage(EVOMessage mEVOMessage) {
		this.mEVOMessage = mEVOMessage;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String mSubject) {
		this.mSubject = mSubject;
	}

	public List<File> getAttachments() {
		return mAttachments;
	}

	public void setAttachments(List<File> mAttachments) {
		this.mAttachments = mAttachments;
	}

	public List<Address> getAddresses() {
		return mAddresses;
	}

	public void setAddresses(List<Address> mAddresses) {
		this.mAddresses = mAddresses;
	}

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	public boolean isShouldArchive() {
		return mShouldArchive;
	}

	public void setShouldArchive(boolean mShouldArchive) {
		this.mShouldArchive = mShouldArchive;
	}
	
	public void setCallbacks(Callbacks c) {
		mCallbacks = c;
	}
}
