/*
 * Pairs a compiled regex Pattern with the replacement text that replaceAll puts in place of every
 * match; both are set once in the constructor and read only through getters.
 */
package com.vmware.hms.configtool.upgrade;

import java.util.regex.Pattern;

public class ReplaceSpec {

    private Pattern pattern;
    private String replacement;

    public ReplaceSpec(Pattern pattern, String replacement) {
        this.pattern = pattern;
        this.replacement = replacement;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public String getReplacement() {
        return replacement;
    }

}
