package io.garvilin.android.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringsTest {

    // folder ids travel URI-encoded twice in the message list URL, spaces as %20 and not +
    @Test
    public void uriEncodeTwiceKeepsGmailFolderIdsInOnePathSegment() {
        // The first pass gives %5BGmail%5D%2FSent%20Mail. The second turns each % into %25, so the
        // slash stays encoded.
        assertEquals("%255BGmail%255D%252FSent%2520Mail", Strings.uriEncode(Strings.uriEncode("[Gmail]/Sent Mail")));
        assertEquals("a%40b.com", Strings.urlEncode("a@b.com"));
    }
}
