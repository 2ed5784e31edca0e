/*
 * Pairs a compiled regex Pattern with a content string; both are set once in the constructor and
 * read only through getters.
 */
package com.vmware.hms.configtool.upgrade;

import java.util.regex.Pattern;

public class AddSpec {

    private Pattern pattern;
    private String newContent;

    public AddSpec(Pattern pattern, String newContent) {
        this.pattern = pattern;
        this.newContent = newContent;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public String getNewContent() {
        return newContent;
    }



}
