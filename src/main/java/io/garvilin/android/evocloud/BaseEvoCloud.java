package io.garvilin.android.evocloud;

import io.garvilin.android.api.ApiBase;

public class BaseEvoCloud implements ApiBase {
    //=================================================================================\\
    // Attributes
    //=================================================================================\\
    // The url of the production API
    public static final String API_URL = "https://api.mailcloud.example/api/v1";

    // The username and password used to login to the account
    private String mUsername;
    private String mPassword;

    // Determine if streaming is enabled and success and failure callbacks
    private boolean mIsStreaming = false;
    private OnSuccessListener mOnSuccessListener;
    private OnFailureListener mOnFailureListener;

    //=================================================================================\\
    // Get and set functions
    //=================================================================================\\


    /**
     * Set the username for the account authentication
     *
     * @param username The username of the account
     */
    @Override
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Get the username for the rest client
     *
     * @return the username for authentication
     */
    @Override
    public String getUsername() {
        return mUsername;
    }

    /**
     * Set the password for the account authentication
     *
     * @param password The password of the account in plain text
     */
    @Override
    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Get the password for the rest client
     *
     * @return the password for authentication
     */
    @Override
    public String getPassword() {
        return mPassword;
    }

    /**
     * Determine if the calls are streaming or not
     *
     * @param isStreaming True if the calls are streaming and not
     */
    @Override
    public void setIsStreaming(boolean isStreaming) {
        mIsStreaming = isStreaming;
    }

    @Override
    public boolean isStreaming() {
        return mIsStreaming;
    }

    /**
     * Set the on success listener
     *
     * @param onSuccessListener The success listener
     */
    @Override
    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        mOnSuccessListener = onSuccessListener;
    }

    /**
     * Get the OnSuccessListener for the Rest Client
     *
     * @return an instance of a OnSuccessListener
     */
    @Override
    public OnSuccessListener getOnSuccessListener() {
        return mOnSuccessListener;
    }

    /**
     * Set the on failure listener
     *
     * @param onFailureListener The failure listener
     */
    @Override
    public void setOnFailureListener(OnFailureListener onFailureListener) {
        mOnFailureListener = onFailureListener;
    }

    /**
     * Get the failure
     *
     * @return an instance of an OnFailureListener
     */
    @Override
    public OnFailureListener getOnFailureListener() {
        return mOnFailureListener;
    }
}
