/*
 * Shared contract for API objects: username and password, a streaming flag, and the success and
 * failure callbacks, each of which receives a result string.
 */
package io.garvilin.android.api;

public interface ApiBase {
    public void setUsername(String username);
    public void setPassword(String password);
    public String getUsername();
    public String getPassword();
    public boolean isStreaming();
    public void setIsStreaming(boolean isStreaming);
    
    public void setOnSuccessListener(OnSuccessListener onSuccessListener);
    public void setOnFailureListener(OnFailureListener onFailureListener);
    public OnSuccessListener getOnSuccessListener();
    public OnFailureListener getOnFailureListener();
    
    public interface OnFailureListener {
        public void OnFailure(String result);
    }
    
    public interface OnSuccessListener {
        public void OnSuccess(String result);
    }
}
