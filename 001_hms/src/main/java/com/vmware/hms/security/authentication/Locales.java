/*
 * Works out which locales are deployed by scanning three resource roots, and answers whether a
 * requested locale is supported, falling back to a configured default when it is not. The
 * constructor resolves the vim-locale and core-locale roots. It can swap both for folders under a
 * root read from a system property or a specinfo properties file. It then builds the deployed
 * locale set once: a name counts only if a subfolder with that name exists in all three roots and
 * holds the required .vmsg files. A default locale that fails isSupported makes the constructor
 * throw, so every instance holds a default that resolves. Later queries read the fixed set through
 * getSupported and findMatchingLocale.
 */
package com.vmware.hms.security.authentication;

import com.vmware.hms.App;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.vim.fault.InvalidLocale;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for dealing with locales
 */
public class Locales {
	
	/** Path to <build type>specinfo file */
	private static final String GOBUILD_RESOURCE_FILE_PATH_PATTERN =
		"../build/{0}/gobuild/specinfo/specinfo.properties" ;    
	/** Java env key */
	private static final String BUILD_TYPE_ENV_KEY = "RELTYPE";
    /**
     * Build type put into the specinfo path pattern when the RELTYPE environment variable is
     * unset.
     */
    private static final String DEFAULT_BUILD_TYPE = "beta" ;
	/** GOBUILD_VIMBASE_ROOT property key */
	private static final String GOBUILD_VIMBASE_ROOT_PROPERTY =
	    "GOBUILD_VIMBASE_ROOT" ;
	/**
	 * Subfolder names appended to the fallback root when replacing both the vim-locale and
	 * core-locale paths.
	 */
	private static final String VIM_LOCALE_FOLDER_NAME = "vimLocale";
	private static final String CORE_LOCALE_FOLDER_NAME = "coreLocale";
    /**
     * The logger name concatenates the Class object's toString, so it contains the "class " prefix
     * before the qualified name, and each subclass gets its own logger.
     */
    protected final Logger log = LoggerFactory.getLogger("hms.security.authentication." + getClass());
    private final String localeDir;
    private final String vimLocaleDir;
    private final String coreLocaleDir;
    private final String defaultLocale;
    /**
     * Filled once in the constructor and never changed afterwards; getSupported hands out copies,
     * not this set.
     */
    private final Set<String> deployedLocales;
    
    /**
     * Ctor; gobuild locale resources are allowed on non-official builds only.
     * @param searchPath to the locale folder.
     * @param vimLocalePath to the vim-locale folder.
     * @param coreLocalePath to the core-locale folder.
     * @param defaultLocale when not provided by the user, should match one of the locale subfolders in both vim-locale 
     *                                and core-locale folders.
     */
    public Locales(
        String searchPath,
        String vimLocalePath,
        String coreLocalePath,
        String defaultLocale) throws InvalidLocale {
    	// Enables the fallback root only when App.isOfficialBuild() reports false.
    	this(searchPath, vimLocalePath, coreLocalePath, defaultLocale, !App.isOfficialBuild());
    }
        
    /**
     * Ctor 
     * @param searchPath to the locale folder.
     * @param vimLocalePath to the vim-locale folder.
     * @param coreLocalePath to the core-locale folder.
     * @param defaultLocale when not provided by the user, should match one of the locale subfolders in both vim-locale 
     *                                and core-locale folders.
     * @param allowGobuildLocaleResources - controls whether the gobuild vimbase root is used when the vim-locale
     *                                or core-locale folder does not exist
     */
    public Locales(
        String searchPath,
        String vimLocalePath,
        String coreLocalePath,
        String defaultLocale,
        boolean allowGobuildLocaleResources) throws InvalidLocale {
        // The plain locale folder is kept exactly as given; only the vim-locale and core-locale
        // paths can be replaced.
        localeDir = searchPath;
        {
        final File vimLocaleFolder = new File(vimLocalePath);
        final File coreLocaleFolder = new File(coreLocalePath);
        // The fallback runs when either folder is missing and then replaces both paths, so they
        // always share one root; with the fallback disabled, a missing path is kept and simply
        // contributes no locales.
        if (!vimLocaleFolder.exists()
                || !coreLocaleFolder.exists()) {
            if (allowGobuildLocaleResources) {
                final String gobuildVimbaseRoot = getGobuildVimbaseRoot();
                vimLocalePath =
                    gobuildVimbaseRoot + "/" + VIM_LOCALE_FOLDER_NAME;
                coreLocalePath =
                    gobuildVimbaseRoot + "/" + CORE_LOCALE_FOLDER_NAME;
            }
        }
        }
        
        // These may be the substituted paths, so the getters report the folders that were actually
        // scanned.
        this.vimLocaleDir = vimLocalePath;
        this.coreLocaleDir = coreLocalePath;
        // The list from getValidLocaleFolderNames is turned into a set so membership checks in
        // findMatchingLocale are direct lookups.
        final Set<String> validLocaleFolders = new HashSet<String>();
        validLocaleFolders.addAll(
                getValidLocaleFolderNames(localeDir, vimLocaleDir, coreLocaleDir));
        deployedLocales = validLocaleFolders;
        
        // isSupported also accepts a two-letter language match, so a default of "en-US" passes
        // when only "en" is deployed, yet the stored default stays "en-US"; a null or empty
        // default never matches and always throws.
        if (!isSupported(defaultLocale)) {
            log.error(Exceptions.getCurrentMethodName() +
                    " failed due to invalid locale provided: '"
                    + defaultLocale
                    + "'. Edit the configuration file and change the '"
                    + "default-locale"
                    + "' property to match one of the supported locales by the server. "
                    + "The supported values are: "
                    + deployedLocales.toString() + ".");
            throw new InvalidLocale();
        }
        this.defaultLocale = defaultLocale;

    }
    
    /** Get the build type from the environmental variable RELTYPE
     * @return values such as: beta
     */
    private String getBuildType() {
        // Environment value wins; a missing variable yields "beta", while an empty value is used
        // as it is.
        String buildType = System.getenv(BUILD_TYPE_ENV_KEY);
        if (buildType == null) {
            buildType = DEFAULT_BUILD_TYPE ;
        }
        return buildType;
    }    
    
    /**
     * Get the gobuild_vimbase_root directory
     * @return the directory from the system property, or from the gobuild resource file when the property is not set
     */
    private String getGobuildVimbaseRoot() {
        // A system property value that is empty, null or still starts with "${" (an unexpanded
        // placeholder) is ignored, and the properties file is read instead.
        String gobuildVimbaseRoot = System
            .getProperty(GOBUILD_VIMBASE_ROOT_PROPERTY) ;
        log.trace(GOBUILD_VIMBASE_ROOT_PROPERTY + ": " + gobuildVimbaseRoot);
        if (StringUtil.isEmptyOrNull(gobuildVimbaseRoot)
            || gobuildVimbaseRoot.startsWith("${")) {
            // Detect the GOBUILD_VIMBASE_ROOT from gobuild resource file
            String gobuildResourceFilePath =
                MessageFormat
                    .format(GOBUILD_RESOURCE_FILE_PATH_PATTERN, getBuildType());
            // With no RELTYPE set, the pattern gives
            // "../build/beta/gobuild/specinfo/specinfo.properties", resolved against the process
            // working directory.
            File gobuildResourceFile = new File(gobuildResourceFilePath);
            log
                .trace("Detecting " + GOBUILD_VIMBASE_ROOT_PROPERTY + " from "
                    + gobuildResourceFile.getAbsolutePath());
            // Read failures are only logged; the method then continues with the value from the
            // system property, which may be null, empty or a placeholder.
            try {
                InputStream stream = new FileInputStream(gobuildResourceFile);
                try {
                    ResourceBundle gobuildProperties =
                        new PropertyResourceBundle(stream) ;
                    gobuildVimbaseRoot =
                        gobuildProperties
                            .getString(GOBUILD_VIMBASE_ROOT_PROPERTY);
                    log
                        .trace(GOBUILD_VIMBASE_ROOT_PROPERTY + ": "
                            + gobuildVimbaseRoot);
                } finally {
                    // A missing key makes getString throw MissingResourceException, which is not
                    // caught here and reaches the constructor; the finally block still closes the
                    // stream first.
                    stream.close() ;
                }
            } catch (FileNotFoundException e) {
              log.error("Unable to find '" + gobuildResourceFilePath + "'", e);
            } catch (IOException e) {
                log
                    .error("Unable to load gobuild properties from '"
                        + gobuildResourceFilePath + "'", e);
            }
        }
        // A missing directory is only logged; the path is returned anyway, and the constructor
        // builds both locale folder paths on it.
        if (gobuildVimbaseRoot == null || !new File(gobuildVimbaseRoot).exists()) {
            log.error("Unable to find '" + gobuildVimbaseRoot + "'");
        }
        return gobuildVimbaseRoot;
    }    
    
    public String getLocaleDir() {
        return localeDir;
    }

    public String getVimLocaleDir() {
        return vimLocaleDir;
    }

    public String getCoreLocaleDir() {
        return coreLocaleDir;
    }

    /**
     * Returns the default as configured, which can be a longer tag than the deployed folder it
     * matched.
     */
    public String getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * @param locale to check.
     * @return true when a matching deployed locale is found.
     */
    public boolean isSupported(String locale) {
        // Goes through the language-only match, so "fr-CA" is supported when only "fr" is
        // deployed; null is never supported.
        String matchingLocale = findMatchingLocale(locale, true);
        return matchingLocale != null;
    }
    
    /**
     * @param locale desired to use.
     * @return true when the locale is:
     * <ul>
     *    <li>Not empty or null - i.e., not a request for the default locale, and</li>
     *    <li>Not supported.</li>
     * </ul>
     */
    public boolean isUnsupported(String locale) {
        // Null or empty counts as a request for the default, so it is never reported unsupported
        // even though isSupported returns false for it.
        boolean nonDefault = !isRequestForDefaultLocale(locale); 
        boolean nonSupported = !isSupported(locale);
        return (nonDefault && nonSupported);
    }
    
    /**
     * Tells whether the locale request is for the default locale.
     * @param locale to check.
     * @return true iff the locale is null or empty.
     */
    public boolean isRequestForDefaultLocale(String locale) {
        return StringUtil.isEmptyOrNull(locale);
    }
    
    /**
     * @return a set with all supported locales
     */
    Set<String> getSupported() {
        // Returns a fresh copy on every call, so callers may change it without affecting the
        // deployed set; findMatchingLocale builds one per lookup.
        Set<String> supportedLocales = new HashSet<String>();
        supportedLocales.addAll(getDeployedLocales());
        return supportedLocales;
    }
    
    /**
     * @return Collection of locale folder names based on the deployed locale resources.
     */
    private Collection<String> getDeployedLocales() {
        return deployedLocales;
    }    
    
    /**
     * @return List of locale folder names present in the locale, vim-locale and core-locale folders, each having 
     * the necessary resources.
     */
    private static List<String> getValidLocaleFolderNames(
            String localeFolderName,
            String vimLocaleFolderName, 
            String coreLocaleFolderName) {
        // Result is the intersection of subfolder names across the three roots, each filtered by
        // its own resource check; if any root is missing or not a directory, listFiles returns
        // null, that root adds no names and the result is empty.
        List<String> supportedLocaleFolderNames = new LinkedList<String>();
            
        // List of supported vim locales.
        File vimlocaleFolder = new File(vimLocaleFolderName);
        File[] allVimLocaleFiles = vimlocaleFolder.listFiles();
        List<String> supportedVimlocales = new LinkedList<String>();
        if (allVimLocaleFiles != null) {
            for (File f : allVimLocaleFiles) {
                if (f.isDirectory()) {
                    String folderName = f.getName();
                    if (isVimLocaleFolder(f)) {
                        supportedVimlocales.add(folderName);
                    } // else ignore folderName as a non supported locale based on the resources
                }
            }
        }
        
        // List of supported core locales.
        File corelocaleFolder = new File(coreLocaleFolderName);
        File[] allCoreLocaleFiles = corelocaleFolder.listFiles();
        List<String> supportedCorelocales = new LinkedList<String>();
        if (allCoreLocaleFiles != null) {
            for (File f : allCoreLocaleFiles) {
                if (f.isDirectory()) {
                    String folderName = f.getName();
                    if (isCoreLocaleFolder(f)) {
                        supportedCorelocales.add(folderName);
                    } // else ignore folderName as a non supported locale  based on the resources
                }
            }
        }
        
        // List of shared locales, which we support.
        File localeFolder = new File(localeFolderName);
        // The plain locale root drives the result, so its order and its names decide the output;
        // the other two lists only act as filters.
        File[] allLocaleFiles = localeFolder.listFiles();
        if (allLocaleFiles != null) {
            for (File f : allLocaleFiles) {
                if (f.isDirectory()) {
                    String folderName = f.getName();
                    // For example "de" is kept only if the locale root's "de" holds the five
                    // locale files, the vim-locale "de" holds fault.vmsg and enum.vmsg, and the
                    // core-locale "de" holds fault.vmsg.
                    if (isLocaleFolder(f) 
                            && supportedVimlocales.contains(folderName)
                            && supportedCorelocales.contains(folderName)
                    ) {
                        supportedLocaleFolderNames.add(folderName);
                    } // else ignore folderName as a non supported locale based on the resources
                }
            }
        }
        return supportedLocaleFolderNames;
    }       
    
    /**
     * Determine if the folder contains all the necessary fault resources.
     * @return true when the folder contains both fault.vmsg and enum.vmsg.
     */        
    static boolean isVimLocaleFolder(File vimLocaleFolder) {
        // Names are compared ignoring case, so "FAULT.VMSG" also counts; subdirectories and other
        // files are skipped.
        File[] allFiles = vimLocaleFolder.listFiles();
        boolean hasFaultVmsg = false;
        boolean hasEnumVmsg = false;
        for (File f : allFiles) {
            if (f.isFile()) {
                String name = f.getName();
                if ("fault.vmsg".equalsIgnoreCase(name)) {
                    hasFaultVmsg = true;
                } else if ("enum.vmsg".equalsIgnoreCase(name)) {
                    hasEnumVmsg = true;
                }
            }
        }
        if (hasFaultVmsg && hasEnumVmsg) {
            return true;
        } 
        else {
           return false;
        }
    }
    
    /**
     * Determine if the folder contains all the necessary fault resources.
     * @return true when the folder contains fault.vmsg.
     */        
    static boolean isCoreLocaleFolder(File coreLocale) {
        // Only fault.vmsg is required here, compared ignoring case; anything else in the folder is
        // ignored.
        File[] allFiles = coreLocale.listFiles();
        boolean hasFaultVmsg = false;
        for (File f : allFiles) {
            if (f.isFile()) {
                String name = f.getName();
                if ("fault.vmsg".equalsIgnoreCase(name)) {
                    hasFaultVmsg = true;
                }
            }
        }
        if (hasFaultVmsg) {
            return true;
        } 
        else {
           return false;
        }        
    }
    
    /**
     * Determine if the folder contains all the necessary locale resources.
     * @return true when the folder contains alarm, auth, event, extension and fault vmsg files.
     */        
    static boolean isLocaleFolder(File localeFolder) {
        // All five files must be present as regular files; a folder missing any one of them is
        // excluded, whatever else it holds.
        File[] allFiles = localeFolder.listFiles();
        boolean hasAlarmVmsg = false;
        boolean hasAuthVmsg = false;
        boolean hasEventVmsg = false;
        boolean hasExtensionVmsg = false;
        boolean hasFaultVmsg = false;
        for (File f : allFiles) {
            if (f.isFile()) {
                String name = f.getName();
                if ("alarm.vmsg".equalsIgnoreCase(name)) {
                    hasAlarmVmsg = true;
                } else if ("auth.vmsg".equalsIgnoreCase(name)) {
                    hasAuthVmsg = true;
                } else if ("event.vmsg".equalsIgnoreCase(name)) {
                    hasEventVmsg = true;
                } else if ("extension.vmsg".equalsIgnoreCase(name)) {
                    hasExtensionVmsg = true;
                } else if ("fault.vmsg".equalsIgnoreCase(name)) {
                    hasFaultVmsg = true;
                } 
            }
        }
        if (
                hasAlarmVmsg 
                && hasAuthVmsg
                && hasEventVmsg 
                && hasExtensionVmsg 
                && hasFaultVmsg
        ) {
            return true;
        } 
        else {
           return false;
        }
    }

    /**
     * @see #findMatchingLocale(String, boolean)
     * @return the default locale when no match is found else the matched locale.
     */
    public String convertToSupported(String optionalLocale) {
        // Null or empty input yields the default without a warning; "xx-YY" with no "xx" deployed
        // yields the default and logs a warning.
        String res = findMatchingLocale(optionalLocale, true);                    
        if (StringUtil.isEmptyOrNull(res) == true) {
            res = getDefaultLocale();
            if (isUnsupported(optionalLocale)) { 
                log.warn("Unsupported locale provided: "
                        + optionalLocale 
                        + ". The default locale will be used: " + res);  
            } 
        }
        return res;
    }
    
    /**
     * Searches for matching locale for the provided one. 
     * If equal match is found it is returned. If none found and substrings are allowed
     * the method tries to match the two-letter language prefix with the available locales.
     * For example "en-GB" matches "en".
     * Provided "en" matches only "en".
     * @param locale to use, can be null.
     * @param allowLanguageOnly specifies whether correspondent language only can be used to match prefix substring.
     * @return the matched locale or null when there is no match.
     */
    String findMatchingLocale(String locale, boolean allowLanguageOnly) {
        // The prefix is tried only for inputs longer than two characters, so "en" matches only an
        // exact "en" folder while "en-GB" falls back to "en"; the prefix is simply the first two
        // characters, so "eng" also maps to "en".
        String res = null;
        if (locale != null) {
            Set<String> supported = getSupported();
            if (supported.contains(locale)) {
                res = locale;
            } else if (allowLanguageOnly && 2 < locale.length()) {
                String language = locale.substring(0, 2);
                if (supported.contains(language)) {
                    res = language;
                }
            }
        }
        return res;
    }
    
}
