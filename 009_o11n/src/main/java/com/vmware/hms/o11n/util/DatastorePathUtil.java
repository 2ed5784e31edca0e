/*
 * Parses and builds bracketed datastore paths of the form "[name] dir/file", and escapes or
 * unescapes only the bracketed name through MixedUtil. getDatastore, getDirectory and getFilename
 * share getMatcher, which checks the whole string against PATH_REGEX before any group is read. The
 * escape helpers use a second pattern and return input they cannot match unchanged instead of
 * throwing.
 */
package com.vmware.hms.o11n.util;

import com.vmware.vim.binding.vim.host.DatastoreBrowser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class DatastorePathUtil {
    public static final String PATH_DELIMITER = "/";
    /**
     * Leading whitespace and whitespace after the closing bracket are allowed, and the name cannot
     * contain ']'; " [ds1]  vm/a.vmdk" gives group 1 "ds1" and group 2 "vm/a.vmdk".
     */
    private static final String REGEX = "^\\s*\\[([^\\]]*)\\]\\s*(.*)$";
    private static final Pattern PATH_REGEX = Pattern.compile(REGEX);
    private static final String OPENING_BRACKET = "[";
    private static final String CLOSING_BRACKET = "]";
    /**
     * Group 1 is lazy, so the name ends at the first closing bracket; only group 1 is read from
     * this pattern.
     */
    private static Pattern DATASTORE_PATH_PATTERN = Pattern.compile("\\[(.*?)\\] ?((?:.*?/)*)(.*)");

    public static String getDatastore(String path) {
        Matcher matcher = getMatcher(path);

        return matcher.group(1);
    }

    /**
     * For "[ds] vm/sub/a.vmdk" this returns "vm/sub" and getFilename returns "a.vmdk"; a path with
     * no folder gives an empty directory.
     */
    public static String getDirectory(String path) {
        Matcher matcher = getMatcher(path);

        String filename = matcher.group(2);

        return FilenameUtils.getFullPathNoEndSeparator(filename);
    }

    public static String getFilename(String path) {
        Matcher matcher = getMatcher(path);

        String filename = matcher.group(2);

        return FilenameUtils.getName(filename);
    }

    /**
     * matches() must succeed before group() can be read; null or empty input, and strings without
     * a leading bracketed name, raise IllegalArgumentException.
     */
    private static Matcher getMatcher(String path) {
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path");
        }

        Matcher matcher = PATH_REGEX.matcher(path);

        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid datastore path");
        }

        return matcher;
    }

    public static String escapeDatastoreNameInPath(String datastorePath) {
        return escapeOrUnescapeDatastoreNameInPath(datastorePath, true);
    }

    public static String unescapeDatastoreNameInPath(String datastorePath) {
        return escapeOrUnescapeDatastoreNameInPath(datastorePath, false);
    }

    /**
     * Each result's folderPath is replaced in place inside the given array.
     */
    public static void unescapeDatastoreNameInSearchResults(DatastoreBrowser.SearchResults[] typedResults) {
        for (DatastoreBrowser.SearchResults result : typedResults) {
            result.folderPath = unescapeDatastoreNameInPath(result.folderPath);
        }
    }

    /**
     * "ds1" with "vm/a.vmx" gives "[ds1] vm/a.vmx"; a blank path gives just "[ds1]" with no
     * trailing space.
     */
    public static String prefixWithDatastoreName(String dsName, String path) {
        return OPENING_BRACKET + dsName + CLOSING_BRACKET + (StringUtils.isNotBlank(path) ? " " + path : "");
    }

    public static String constructPath(String base, String pathToAppend) {
        return StringUtils.isNotBlank(pathToAppend) ? base + PATH_DELIMITER + pathToAppend : base;
    }

    /**
     * Escaping "[a/b] x/y.vmdk" gives "[a%2fb] x/y.vmdk": the name between the brackets changes,
     * while the folder slashes stay as they are.
     */
    private static String escapeOrUnescapeDatastoreNameInPath(String datastorePath, boolean escape) {
        Matcher datastorePathMatcher = DATASTORE_PATH_PATTERN.matcher(datastorePath);
        if (datastorePathMatcher.matches()) {
            // The datastore name is the first capture group; only that part is rewritten
            int datastoreNameGroupStartIndex = datastorePathMatcher.start(1);
            int datastoreNameGroupEndIndex = datastorePathMatcher.end(1);

            String datastoreName = datastorePath.substring(datastoreNameGroupStartIndex, datastoreNameGroupEndIndex);
            if (escape) {
                datastoreName = MixedUtil.escapeVimEntityNameSpecialChars(datastoreName);
            } else {
                datastoreName = MixedUtil.unescapeVimEntityNameSpecialChars(datastoreName);
            }
            String datastoreNamePrefix = datastorePath.substring(0, datastoreNameGroupStartIndex);
            String datastoreNameSuffix = datastorePath.substring(datastoreNameGroupEndIndex);
            datastorePath = datastoreNamePrefix + datastoreName + datastoreNameSuffix;
        }
        return datastorePath;
    }
}
