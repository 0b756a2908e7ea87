/*
 * Builds the ApiFolder for a folder id and its credentials. It always returns an EvoCloudFolder
 * with password, username and folder id set.
 */
package io.garvilin.android.api;

import io.garvilin.android.evocloud.EvoCloudFolder;

public class ApiFactory {
    public static ApiFolder makeFolder(String folderId, String username, String password) {
        ApiFolder folder;
        
        // EvoCloud:
        folder = new EvoCloudFolder();
        
        folder.setPassword(password);
        folder.setUsername(username);
        folder.setFolderId(folderId);
        
        return folder;
    }
}
