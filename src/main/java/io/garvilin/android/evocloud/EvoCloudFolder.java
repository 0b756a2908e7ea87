package io.garvilin.android.evocloud;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.api.ApiFolder;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.Strings;

public class EvoCloudFolder extends BaseEvoCloud implements ApiFolder {
    //=================================================================================\\
    // Constants and attribute
    //=================================================================================\\
    // The standard per page for the evo cloud api
    private int mPerPage = 20;

    // The folder of the evo messages to load
    private String mFolderId;

    //=================================================================================\\
    // Get and set functions
    //=================================================================================\\

    // Inherited

    //=================================================================================\\
    // Get the json file for a certain page
    //=================================================================================\\

    /**
     * Kick off the call to the api and return a json string for specified pagination number
     *
     * @param pageNumber The page number to get
     */
    @Override
    public void loadPage(int pageNumber) {
        // Set the params
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(45 * 1000);
        RequestParams params = new RequestParams();
        params.put("account_username", getUsername());
        params.put("account_password", getPassword());
        params.put("page", String.valueOf(pageNumber));
        params.put("per_page", String.valueOf(mPerPage));
        params.put("last_known_uid", "0");
        params.put("stream", String.valueOf(isStreaming()));

        // Create the url
        StringBuilder url = new StringBuilder(EVOActivity.getApiUrl()).append("/folders/");
        url.append(Strings.uriEncode(Strings.uriEncode(mFolderId)));
        url.append("/messages");
        DebugLog.v("Url - " + url.toString());

        // Call the api
        client.post(url.toString(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    DebugLog.v("Success - " + response);
                }
                if (getOnSuccessListener() != null) {
                    getOnSuccessListener().OnSuccess(response);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (error != null) {
                    DebugLog.v("Error - " + error.toString());
                }
                if (content != null) {
                    DebugLog.v("Error content - " + content);
                }
                if (getOnFailureListener() != null) {
                    getOnFailureListener().OnFailure(content);
                }
            }
        });
    }

    //=================================================================================\\
    // Pagination setup
    //=================================================================================\\

    /**
     * Set the number of results per page. By default it is set to 20
     *
     * @param perPage The number of results per page
     */
    @Override
    public void setPerPage(int perPage) {
        mPerPage = perPage;
    }

    //=================================================================================\\
    // Set the folder ID
    //=================================================================================\\

    /**
     * Set the folder to return results for
     *
     * @param folderId The folder id to return results for
     */
    @Override
    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }


}
