package io.garvilin.android.utility;

import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class HtmlLinkify {

	/**
	 * Bit flags for addLinks; ALL (0x7) is WEB_URLS | EMAIL_ADDRESSES | PHONE_NUMBERS.
	 */
	public static final int ALL = 0x7;
    public static final int EMAIL_ADDRESSES = 0x2;
    public static final int PHONE_NUMBERS = 0x4;
    private static final int PHONE_NUMBER_MINIMUM_DIGITS = 6;
    public static final int WEB_URLS = 0x1;

    /**
     * Looks only ahead of the match: if the next "</a" comes before the next "<a" (or there is no
     * later "<a"), the match is taken to sit inside an anchor. Example: in "<a>x.io</a>" the match
     * x.io is inside.
     */
    private static boolean isInAnchorTag(CharSequence s, int start, int end) {
	    
	    int position = StringUtils.indexOf(s, "<a", end);
	    int lastPosition = StringUtils.indexOf(s, "</a", end);
	    
	    if(lastPosition == -1){
	        return false;
        }

	    if(position == -1 || lastPosition < position){
	        return true;
        }
	    
	    return false;
    }

    /**
     * True unless the match is bounded on both sides by a space, '>', '<', a text edge or a
     * Unicode line separator (category Zl, e.g. U+2028).
     */
    private static boolean isInMiddleOfString(CharSequence s, int start, int end) {
        
	    if(end != s.length() - 1) {
	        int tagStart = start-1;
	        int tagEnd = end;

	        // the start and the end of the text count as spaces
	        char firstChar = tagStart >= 0 ? s.charAt(tagStart) : ' ';
	        char lastChar = tagEnd < s.length() ? s.charAt(tagEnd) : ' ';

	        boolean firstCharAccepted = false;
	        boolean lastCharAccepted = false;

	        if(Character.getType(firstChar) == Character.LINE_SEPARATOR) {
		        firstCharAccepted = true;
	        }

	        if(firstChar == '>' || firstChar == ' ') {
		        firstCharAccepted = true;
	        }

	        if(Character.getType(lastChar) == Character.LINE_SEPARATOR) {
		        lastCharAccepted = true;
	        }

	        if(lastChar == '<' || lastChar == ' ') {
		        lastCharAccepted = true;
	        }

	        if(!firstCharAccepted || !lastCharAccepted) {
		        return true;
	        }
        }
	    
	    return false;
    }

    /**
     * A '>' ahead of the next '<' means the match is inside tag markup, such as an attribute
     * value.
     */
    private static boolean isInTag(CharSequence s, int start, int end) {
	
	    if(end != s.length() - 1) {
		    int position = StringUtils.indexOf(s, "<", end);
		    int lastPosition = StringUtils.indexOf(s, ">", end);

		    if(lastPosition == -1){
		        return false;
	        }

		    if(position == -1 || lastPosition < position){
		        return true;
	        }
	    }
	    
	    return false;
    }

    /**
     * Each pass rewrites the output of the previous one, so later passes rely on the anchor and
     * tag checks to skip text already wrapped. A mask of 0 returns the input unchanged.
     */
    public static final String addLinks(String html, int mask) {
        
	    if(mask == 0) {
	        return html;
	    }
	    
	    if((mask & WEB_URLS) != 0) {
	        html = gatherLinks(html, Patterns.WEB_URL, new String[]{ "http://", "https://", "rtsp://" }, sUrlMatchFilter, null);
	    }
	    
	    if((mask & EMAIL_ADDRESSES) != 0) {
	        html = gatherLinks(html, Patterns.EMAIL_ADDRESS, new String[]{ "mailto:" }, sEmailMatchFilter, null);
	    }
	    
	    if((mask & PHONE_NUMBERS) != 0) {
	        html = gatherLinks(html, Patterns.PHONE, new String[]{ "tel:" }, sPhoneNumberMatchFilter, sPhoneNumberTransformFilter);
	    }
	    
	    return html;
    }
    
    private static final void applyLink(String url, int start, int end, String html) {
        new URLSpan(url);
    }


    private static final String makeUrl(String url, String prefixes[], Matcher m, TransformFilter filter) {

	    String href = url;

	    if(filter != null) {
	        href = filter.transformUrl(m, href);
	    }

	    boolean foundPrefix = false;

	    for(int i = 0; i < prefixes.length; i++) {

	        if(href.regionMatches(true, 0, prefixes[i], 0, prefixes[i].length())) {

	            foundPrefix = true;

	            if(!href.regionMatches(false, 0, prefixes[i], 0, prefixes[i].length())) {
	                href = prefixes[i] + href.substring(prefixes[i].length());
	            }

	            break;
	        }
	    }

	    return "<a href=\"" + (!foundPrefix ? prefixes[0] + href : href) + "\">" + url + "</a>";
    }

    private static final String gatherLinks(String html, Pattern pattern, String schemes[], MatchFilter matchFilter, TransformFilter transformFilter) {
	    Matcher m = pattern.matcher(html);
	    StringBuffer out = new StringBuffer();

	    while(m.find()) {

	        int start = m.start();
	        int end = m.end();

	        String url = m.group(0);

	        // Filters see positions in the input string. A rejected match is copied unchanged by
	        // the next appendReplacement or appendTail.
	        if(matchFilter != null && !matchFilter.acceptMatch(html, start, end)) {
		        continue;
	        }

	        url = makeUrl(url, schemes, m, transformFilter);

	        // quoteReplacement keeps '$' and '\' in the anchor literal instead of treating them as
	        // group references.
	        m.appendReplacement(out, Matcher.quoteReplacement(url));
	    }

	    m.appendTail(out);

	    return out.toString();
    }
    
    // see addLinks
    public static interface MatchFilter
    {
        public boolean acceptMatch(CharSequence s, int start, int end);
    }

    public static final MatchFilter sUrlMatchFilter = new MatchFilter()
    {
        public final boolean acceptMatch(CharSequence s, int start, int end)
        {
            // A match right after '@' is the domain of an email address and is left for the email
            // pass. A match at offset 0 skips every check.
            return start == 0 || (s.charAt(start - 1) != '@' && !isInAnchorTag(s, start, end) && !isInTag(s, start, end));
        }
    };

    // see addLinks
    public static final MatchFilter sEmailMatchFilter = new MatchFilter()
    {
        public final boolean acceptMatch(CharSequence s, int start, int end)
        {
	        return start == 0 || (!isInAnchorTag(s, start, end) && !isInTag(s, start, end));
        }
    };

    // see addLinks
    public static final MatchFilter sPhoneNumberMatchFilter = new MatchFilter()
    {
        public final boolean acceptMatch(CharSequence s, int start, int end)
        {
            int digitsCount = 0;
            
            if(isInMiddleOfString(s, start, end) || isInTag(s, start, end) || isInAnchorTag(s, start, end)){
                return false;
            }

            for (int i = start; i < end; i++)
            {
	            // At least six digits are needed: "555-12" is rejected, "555-123" is accepted.
	            if(Character.isDigit(s.charAt(i)) && ++digitsCount >= PHONE_NUMBER_MINIMUM_DIGITS) {
		            return true;
	            }
            }
            
            return false;
        }
    };

    // see addLinks
    public static interface TransformFilter
    {
        public String transformUrl(Matcher matcher, String url);
    }

    public static final TransformFilter sPhoneNumberTransformFilter = new TransformFilter()
    {
        public final String transformUrl(Matcher matcher, String url)
        {
            // The href keeps only digits and '+': "+1 (555) 123-4567" becomes "tel:+15551234567".
            return Patterns.digitsAndPlusOnly(matcher);
        }
    };
}
