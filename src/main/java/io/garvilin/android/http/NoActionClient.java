/*
 * Sends one POST of a fixed parameter set to a fixed URL. On success it logs the reply and runs an
 * optional caller-supplied task. On failure it logs the error and shows an API error toast. The
 * URL and params are set at construction. setRunnable must be called before post for the task to
 * run. delete reuses post after adding a method-override field.
 */
package io.garvilin.android.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.ToastFactory;

public class NoActionClient extends AsyncHttpClient{
	private String mUrl;
	private RequestParams mParams;
	private Runnable mRunnable;

	public NoActionClient(String url, RequestParams params){
		mUrl = url;
		mParams = params;
		// The timeout is given in milliseconds, so requests wait up to 45 seconds.
		setTimeout(45000);
	}

	public void setRunnable(Runnable runnable){
		mRunnable = runnable;
	}

	public void post(){
		DebugLog.v(mUrl);
		DebugLog.v(mParams.toString());
		post(mUrl, mParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				DebugLog.v("Success: " + response);
				if(mRunnable != null)
					mRunnable.run();
			}
			@Override
			public void onFailure(Throwable throwable, String response) {
				// This forwards to the outer public onFailure, so a subclass that overrides that
				// method changes what happens here.
				NoActionClient.this.onFailure(throwable, response);
			}

		});
	}

	public void onFailure(Throwable throwable, String response) {
		DebugLog.v("Error: " + throwable.toString());
		if(response != null)
			DebugLog.v("Error: " + response);
		ToastFactory.apiError(EVOActivity.getActivity());
	}

	public void delete(){
		// This changes the shared params object, so the field stays on it for any later post on
		// this client.
		mParams.put("_method", "delete");
		post();
	}
}
