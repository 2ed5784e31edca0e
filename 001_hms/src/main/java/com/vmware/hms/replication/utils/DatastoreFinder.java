/*
 * Searches one datastore folder for files with exact names, using the vSphere DatastoreBrowser.
 * getFile and getFiles build a SearchSpec whose name patterns have their wildcard characters
 * escaped, so names are matched literally. The private search starts the browser task, gets its
 * TaskInfo through VcTaskMonitor and returns the result. A FileNotFound cause becomes a null
 * return, and other failures surface as DatastoreSearchFault or ExecutionException. Every stub
 * comes from the vcView given at construction.
 */
package com.vmware.hms.replication.utils;

import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.hms.fault.datastore.DatastoreSearchFault;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.Query;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchResults;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to create/perform Datastore search operation using  supported {@link VcServerView}
 */
public class DatastoreFinder {

    protected static final Logger log = LoggerFactory.getLogger("hms.replication.datastoreFinder");

    /**
     * Characters that the match pattern reads as wildcards or groups, which escapeSpecialSymbols
     * prefixes with a backslash.
     */
    private static final Set<Character> specialSymbols;

    static {
        specialSymbols = new HashSet<>(Arrays.asList('*', '?', '{', '}', '[', ']'));
    }

    protected VcServerView vcView;

    public DatastoreFinder(VcServerView vcView) {
        this.vcView = vcView;
    }

    /**
     * Get file from the datastore path satisfying the fileName
     * The file must fully match fileName and file query  - if both are matched - one file result is returned
     * Otherwise not found null is returned
     * E.g. fileName: "vm.vmx" would not match "vm.vmx.old" and "ware-vm.vm"
     * @param dsRef ManagedObjectReference of the Datastore
     * @param datastorePath Datastore path for searching the file
     * @param fileName File name
     * @param query The query to be considered for searching
     * @param details the details that need to be specified for the search.
     * @return matching FileInfo or null
     */
    public FileInfo getFile(ManagedObjectReference dsRef, String datastorePath,
            String fileName, Query query, FileInfo.Details details) throws InterruptedException, ExecutionException {
        // Null is returned both when nothing matches and when several files do. An empty result
        // array logs a warning with 0 results, while a null from getFiles returns null silently.
        FileInfo fileInfo = null;
        FileInfo[] fileInfos = getFiles(dsRef, datastorePath, new String[] {fileName}, query, details);
        if (fileInfos != null) {
            if (fileInfos.length == 1) {
                fileInfo = fileInfos[0];
            } else {
                //log the issue, null is returned
                log.warn("Datastore search at '{}' for file name '{}' yielded '{}' results", datastorePath, fileName, fileInfos.length);
            }
        }
        return fileInfo;
    }

    /**
     * Get file from the datastore path satisfying the fileName
     * The file must fully match fileName - if matched - one file result is returned
     * Otherwise not found null is returned
     * E.g. fileName: "vm.vmx" would not match "vm.vmx.old" and "ware-vm.vm"
     * @param dsRef ManagedObjectReference of the Datastore
     * @param datastorePath Datastore path for searching the file
     * @param fileName file name
     * @return matching FileInfo or null
     */
    public FileInfo getFile(ManagedObjectReference dsRef, String datastorePath,
            String fileName) throws InterruptedException, ExecutionException {
        // With a null query and null details, getFiles leaves those SearchSpec fields unset.
        return getFile(dsRef, datastorePath, fileName, null, null);
    }

    /**
     * List of matching files in form FileInfo[] from the datastore path satisfying any of the fileNames
     * The FileInfo query and details are considered
     * E.g. fileName: "vm.vmx" would not match "vm.vmx.old" and "ware-vm.vm"
     * @param dsRef ManagedObjectReference of the Datastore
     * @param datastorePath Datastore path for searching the file
     * @param fileNames List of file names
     * @param query The query to be considered for searching
     * @param details the details that need to be specified for the search.
     * @return matching FileInfo[] or null
     */
    public FileInfo[] getFiles(ManagedObjectReference dsRef, String datastorePath,
            String[] fileNames, Query query, FileInfo.Details details) throws InterruptedException, ExecutionException {
        SearchSpec searchSpec = new SearchSpec();
        // A null fileNames sends no match pattern, so the search is not limited by name.
        if (fileNames != null) {
            searchSpec.setMatchPattern(escapeSpecialSymbols(fileNames));
        }
        if (query != null) {
            searchSpec.setQuery(new Query[] {query});
        }
        if (details != null) {
            searchSpec.setDetails(details);
        }

        try {
            SearchResults sr = search(dsRef, datastorePath, searchSpec);
            if (sr == null) {
                return null;
            }

            return sr.getFile();
        } catch (DatastoreSearchFault dsf) {
            // Only a FileNotFound cause, meaning the searched path is missing, is turned into
            // null. Any other cause is rethrown unchanged.
            if (((Object) dsf.getFaultCause() instanceof FileNotFound)) {
                log.warn("Path not found '{}'", datastorePath);
                return null;
            }
            throw dsf;
        }
    }

    /**
     * List of matching files in form of FileInfo[] from the datastore path satisfying any of the fileNames
     * E.g. fileName: "vm.vmx" would not match "vm.vmx.old" and "ware-vm.vm"
     * @param dsRef ManagedObjectReference of the Datastore
     * @param datastorePath Datastore path for searching the file
     * @param fileNames List of file names
     * @return matching FileInfo[] or null
     */
    public FileInfo[] getFiles(ManagedObjectReference dsRef, String datastorePath,
            String[] fileNames) throws InterruptedException, ExecutionException {
        return getFiles(dsRef, datastorePath, fileNames, null, null);
    }

    private SearchResults search(ManagedObjectReference datastore, String path, SearchSpec searchSpec)
            throws InterruptedException, ExecutionException {
        // Fresh stubs are created on every search, with nothing cached between calls.
        Datastore ds = vcView.createStub(Datastore.class, datastore);
        DatastoreBrowser dsBrowser = vcView.createStub(DatastoreBrowser.class, ds.getBrowser());

        ManagedObjectReference searchTaskMor;
        // Failures while starting the task are wrapped, so callers see the same checked
        // ExecutionException as from task waiting.
        try {
            searchTaskMor = dsBrowser.search(path, searchSpec);
        } catch (Exception e) {
            throw new ExecutionException(e);
        }

        TaskInfo taskInfo = VcTaskMonitor.waitForCompletingTaskInfo(vcView, searchTaskMor, "Datastore search at " + path);
        // Any final state other than success becomes a DatastoreSearchFault. Its cause is the
        // unpacked task error, which getFiles inspects for FileNotFound.
        if (taskInfo.getState() != TaskInfo.State.success) {
            if (taskInfo.getError() != null) {
                log.error("Datastore search has failed at path '" + path + "'.", taskInfo.getError());
            }
            DatastoreSearchFault fault = new DatastoreSearchFault(null, path);
            fault.setMessage("Error while searching at '" + path + "'.");
            fault.setFaultCause(FaultFactory.unpackFault(taskInfo.getError()));
            throw fault;
        }
        // The cast assumes a successful search task always yields SearchResults.
        return (SearchResults)taskInfo.getResult();
    }

    /**
     * Returns a new array in the same order and leaves the input untouched.
     */
    private static String[] escapeSpecialSymbols(String[] strArray) {
        String[] result = new String[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            result[i] = escapeSpecialSymbols(strArray[i]);
        }
        return result;
    }

    /**
     * Performs symbols escaping for the given string:
     *  <ul>
     *      <li>if the symbol in the string is not escaped, an escape char [\\] is added right before it;</li>
     *      <li>if the symbol in the string is already escaped, it's ignored without any further action.</li>
     *  </ul>
     *
     * The list of the special symbols:
     *  <ul>
     *      <li><code>*</code> matches zero or more occurrences of any character;</li>
     *      <li><code>?</code> matches any one character;</li>
     *      <li><code>{</code> and <code>}</code> together mark a group of strings, separated by commas, that will match the item itself;</li>
     *      <li><code>[</code> and <code>]</code> together mark a group of characters, only one of which must match;</li>
     *  </ul>
     * @param str the string to escape
     * @return str with special symbols escaped or added in case of no escaping
     */
    private static String escapeSpecialSymbols(String str) {
        StringBuilder escapedStr = new StringBuilder(str);
        for (int i = 0; i < escapedStr.length(); i++) {
            char symbol = escapedStr.charAt(i);
            // A character counts as already escaped when the character before it is a backslash.
            // For example, "vm[1].vmx" becomes "vm\[1\].vmx", while "a\*b" stays as it is.
            if ((specialSymbols.contains(symbol) && (i == 0 || escapedStr.charAt(i - 1) != '\\'))) {
                // The post-increment moves i onto the symbol that has just shifted right, and the
                // loop's own increment then steps past it, so each symbol is escaped once.
                escapedStr.insert(i++, '\\');
            }
        }
        return escapedStr.toString();
    }
}
