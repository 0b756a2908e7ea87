/*
 * Named type for a JSON array of JUid entries, so Jackson has a concrete element type to bind.
 */
package io.garvilin.android.json;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JFolderContainsUids extends ArrayList<JUid> {

}
