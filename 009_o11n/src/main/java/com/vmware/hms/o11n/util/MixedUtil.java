/*
 * Percent-encodes '%', '/' and backslash in entity names and decodes them back.
 */
package com.vmware.hms.o11n.util;

import java.net.URI;

public class MixedUtil {

    /**
     * %25 is decoded last, so "a%2fb%25" becomes "a/b%25" and then "a/b%".
     */
    public static String unescapeVimEntityNameSpecialChars(String text){
        if(text == null)
            return text;
        text = text.replaceAll("%2f", "/");
        text = text.replaceAll("%2F", "/");
        text = text.replaceAll("%5c", "\\\\");
        text = text.replaceAll("%5C", "\\\\");
        text = text.replaceAll("%25", "%");
        return text;
    }

    public static String escapeVimEntityNameSpecialChars(String text){
        if(text == null)
            return text;
        // '%' is encoded first, so the codes added for '/' and backslash are not encoded again;
        // "a/b%" becomes "a%2fb%25".
        text = text.replaceAll("%", "%25");
        text = text.replaceAll("/", "%2f");
        text = text.replaceAll("\\\\", "%5c");
        return text;
    }

    public static String getBaseUrl(URI uri) {
        String url = uri.toString();
        return url.substring(0, url.length() - uri.getPath().length());
    }
}
