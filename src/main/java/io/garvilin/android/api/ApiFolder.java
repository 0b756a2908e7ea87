/*
 * Extends ApiBase with paged loading, plus setters for folder id and page size.
 */
package io.garvilin.android.api;

public interface ApiFolder extends ApiBase {
    public void loadPage(int page);
    public void setFolderId(String folderId);
    public void setPerPage(int perPage);
}
