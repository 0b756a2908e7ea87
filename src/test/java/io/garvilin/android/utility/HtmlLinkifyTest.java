package io.garvilin.android.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlLinkifyTest {

    // a number at the very start or end of the text, and a link with a dollar sign in it
    @Test
    public void linksAtTheEdgesAndWithDollarSigns() {
        // The href holds only the digits, while the link text keeps the dashes as written.
        assertEquals("Call <a href=\"tel:5551234567\">555-123-4567</a>", HtmlLinkify.addLinks("Call 555-123-4567", HtmlLinkify.PHONE_NUMBERS));
        assertEquals("<a href=\"tel:5551234567\">555-123-4567</a> today", HtmlLinkify.addLinks("555-123-4567 today", HtmlLinkify.PHONE_NUMBERS));
        // The expected href keeps $1 verbatim, because a regex replacement string would read it as
        // a group reference.
        assertEquals("See <a href=\"http://example.com/a$1b\">http://example.com/a$1b</a> now",
            HtmlLinkify.addLinks("See http://example.com/a$1b now", HtmlLinkify.WEB_URLS));
    }
}
