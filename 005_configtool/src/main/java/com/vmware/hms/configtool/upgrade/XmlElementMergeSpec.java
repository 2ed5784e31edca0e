/*
 * Holds a key and the ReplaceSpec array given as varargs, stored and returned without copying; no
 * replacements gives an empty array.
 */
package com.vmware.hms.configtool.upgrade;

public class XmlElementMergeSpec {

    private String key;
    private ReplaceSpec[] replacements;

    public XmlElementMergeSpec(String key, ReplaceSpec... replacements) {
        this.key = key;
        this.replacements = replacements;
    }

    public String getKey() {
        return key;
    }
    public ReplaceSpec[] getReplacements() {
        return replacements;
    }

}
