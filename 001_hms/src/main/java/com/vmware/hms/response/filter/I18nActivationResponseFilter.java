/*
 * Localizes the text of outgoing server responses into the caller's locale. The constructor scans
 * locale directories for fault.vmsg, alarm.vmsg and enum.vmsg property files and merges them into
 * per-locale maps keyed by the lower-cased directory name, prefixing keys so they match fault
 * class names and enum lookups. For each activation, filter picks the session locale, converts it
 * to a supported one, and then either rewrites the fault's message along its fault-cause chain or
 * walks the return value, localizing arrays, nested exceptions, HmsDescription event infos and the
 * fields the reflection map lists, mostly in place. Fault messages may hold {property}
 * placeholders that are resolved by reflection against the fault and optionally mapped to enum
 * labels. The maps are only filled during construction and are only read afterwards.
 */
package com.vmware.hms.response.filter;

import com.vmware.hms.fault.ExceptionToFaultConverter;
import com.vmware.hms.security.authentication.Locales;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hbr.replica.fault.HbrFault;
import com.vmware.vim.binding.hms.HmsDescription;
import com.vmware.vim.binding.hms.TypedElementDescription;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationResponseFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//--------------------------------------------------------------------------------------------------------------------
public class
I18nActivationResponseFilter
implements ActivationResponseFilter
{
    //--------------------------------------------------------------------------------------------------------------------
    private final I18nResponseFilterHelper i18nResponseFilterHelper;
    /**
     * Says which classes of a returned object hold localizable fields, and which fields those are.
     */
    private final I18nResponseReflectionMap i18nResponseReflectionMap;
    /**
     * Supplies the locale directories, the supported-locale check, the default locale and the
     * conversion to a supported locale.
     */
    private final Locales                   locales;
    /**
     * Finds the user session of an activation so its locale can be used.
     */
    private final UserSessionLookup         sessionLookup;

    //  key is the lower-cased locale directory name
    private final Map<String, Properties> l10nFaultMessageMap = new HashMap<>();

    //  key is the lower-cased locale directory name
    private final Map<String, Properties> l10nAlarmMessageMap = new HashMap<>();

    /**
     * Key is the lower-cased locale directory name; the value merges enum entries from the
     * server's own, vim and vmodl files, each stored under its prefix.
     */
    private final Map<String, Properties> l10nEnumMessageMap = new HashMap<>();

    /**
     * File names are compared with equals, so they must match exactly, including case.
     */
    private static final String  FAULT_VMSG_FILENAME = "fault.vmsg";
    private static final String  ALARM_VMSG_FILENAME = "alarm.vmsg";
    private static final String  ENUM_VMSG_FILENAME  = "enum.vmsg";
    /**
     * Prepended to fault keys so they equal fully qualified fault class names; a vim fault file
     * key "Foo.summary" is stored as FAULTS_PREFIX + "vim.fault.Foo.summary", which is the lookup
     * key built for class FAULTS_PREFIX + "vim.fault.Foo".
     */
    private static final String FAULTS_PREFIX = "com.vmware.vim.binding.";
    private static final String VIM_FAULTS_PREFIX = "vim.fault.";
    private static final String VIM_ENUMS_PREFIX = "vim.enum.";
    private static final String VMODL_FAULTS_PREFIX = "vmodl.fault.";
    private static final String VMODL_ENUMS_PREFIX = "vmodl.enum.";
    /**
     * The VRMS prefixes apply to the server's own files and to faults outside the vim and vmodl
     * fault packages.
     */
    private static final String VRMS_FAULTS_PREFIX = "";
    private static final String VRMS_ENUMS_PREFIX = "";
    /**
     * Entries with this key, in any case, are skipped when fault and enum files are merged.
     */
    private static final String SIGNATURE  = "signature";
    private static final String RES_DESC_SUMMARY   = ".summary";
    private static final String RES_DESC_LABEL     = ".label";
    private static final String ENUM_L10N_TAG      = ".@enum.";
    private static final String NON_LOCALIZED_MESSAGE = "";
    /**
     * Substituted for a placeholder whose property cannot be read from the fault.
     */
    private static final String MISSING_PLACEHOLDER = "MISSING PLACEHOLDER";
    /**
     * A placeholder property named msg falls back to the getter for message when no getMsg or
     * isMsg exists.
     */
    private static final String MSG_PROPERTY            = "msg";
    private static final String MESSAGE_PROPERTY        = "message";

    /**
     * Concatenation uses Class.toString, so the logger name carries the "class " word before the
     * fully qualified name.
     */
    protected final Logger log = LoggerFactory.getLogger("hms.i18n." + getClass());
    //--------------------------------------------------------------------------------------------------------------------
    public
    I18nActivationResponseFilter(
        I18nResponseFilterHelper i18nResponseFilterHelper,
        I18nResponseReflectionMap i18nResponseReflectionMap,
        Locales locales,
        UserSessionLookup sessionLookup
    )
    {
        this.i18nResponseFilterHelper       = i18nResponseFilterHelper;
        this.i18nResponseReflectionMap      = i18nResponseReflectionMap;
        this.sessionLookup                  = sessionLookup;
        this.locales                        = locales;

        // Both loaders merge into the same per-locale Properties, so a key loaded later replaces
        // an earlier one with the same full name.
        this.loadVrmsResourceFiles();
        this.loadVimbaseResourceFiles();
    }

    //--------------------------------------------------------------------------------------------------------------------
    private void
    loadVrmsResourceFiles()
    {
        // Each child of this directory is expected to be a locale directory holding the server's
        // own message files.
        File resourceDir     = new File(this.locales.getLocaleDir());
        for (File currentLocaleDir: resourceDir.listFiles())
        {
            String localeDirName = currentLocaleDir.getName();
            // Unsupported locales get no map entry, so responses for them later fall through the
            // lookups and keep their text.
            if (currentLocaleDir.isDirectory() == false ||
                this.locales.isSupported(localeDirName) == false)
            {
                continue;
            }

            for (File resourceFile: currentLocaleDir.listFiles())
            {
                if (resourceFile.isFile() == false)
                {
                    continue;
                }

                String resourceFilename = resourceFile.getName();
                // Any other file in a locale directory is ignored.
                if (resourceFilename.equals(FAULT_VMSG_FILENAME) == false &&
                    resourceFilename.equals(ALARM_VMSG_FILENAME) == false &&
                    resourceFilename.equals(ENUM_VMSG_FILENAME) == false)
                {
                    continue;
                }

                String vmsgFilePath = resourceFile.getAbsolutePath();
                this.log.info("Loading resource file '" + vmsgFilePath + "'");
                // A file that fails to load gives whatever Properties were read, possibly none,
                // and the scan goes on.
                Properties vmsgFile = this.loadResourceFileInUtf8(vmsgFilePath);

                if (resourceFilename.equals(FAULT_VMSG_FILENAME))
                {
                    // The server's own fault keys get only FAULTS_PREFIX, so they must already
                    // carry the rest of the fault's package path.
                    this.addToFaultMessageMap(localeDirName, vmsgFile, FAULTS_PREFIX);
                }
                else if (resourceFilename.equals(ALARM_VMSG_FILENAME))
                {
                    // Alarm messages are not merged: the locale's single alarm file is stored as
                    // is, with unprefixed keys.
                    this.l10nAlarmMessageMap.put(localeDirName.toLowerCase(), vmsgFile);
                }
                else if (resourceFilename.equals(ENUM_VMSG_FILENAME))
                {
                    // The server's own enum keys are stored under the VRMS enum prefix.
                    this.addToEnumMessageMap(localeDirName, vmsgFile, VRMS_ENUMS_PREFIX);
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    /**
     * Load the message property files from VIMBASE project.
     * Note that we don't load the alarm.vmsg.
     * We make the following assumptions:
     * - Fault messages found in vim.fault/vmodl.fault names are prefixed with com.vmware.vim.binding
     * - Enum messages are prefixed with vim.enum and vmodl.enum for vim.enum and vmodl.enum resource bundles
     */
    private void
    loadVimbaseResourceFiles()
    {
        //  proceed with vim.fault and vim.enum
        File vimLocaleResourceDir = new File(this.locales.getVimLocaleDir());
        // listFiles returns null when the path is not a readable directory, and then the whole vim
        // pass is skipped.
        File[] vimLocaleDirs = vimLocaleResourceDir.listFiles();

        if (vimLocaleDirs != null)
        {
            for (File currentLocaleDir: vimLocaleDirs)
            {
                String localeDirName = currentLocaleDir.getName();
                if (currentLocaleDir.isDirectory() == false ||
                    this.locales.isSupported(localeDirName) == false)
                {
                    continue;
                }

                File[] resourceFiles = currentLocaleDir.listFiles();
                if (resourceFiles == null)
                {
                    continue;
                }

                for (File resourceFile: resourceFiles)
                {
                    if (resourceFile.isFile() == false)
                    {
                        continue;
                    }

                    String resourceFilename = resourceFile.getName();
                    // Alarm files under the vim directories are not considered.
                    if (resourceFilename.equals(FAULT_VMSG_FILENAME) == false &&
                        resourceFilename.equals(ENUM_VMSG_FILENAME) == false)
                    {
                        continue;
                    }

                    String vmsgFilePath = resourceFile.getAbsolutePath();
                    this.log.info("Loading vimbase resource file '" + vmsgFilePath + "'");
                    Properties vmsgFile = this.loadResourceFileInUtf8(vmsgFilePath);

                    if (resourceFilename.equals(FAULT_VMSG_FILENAME))
                    {
                        // Vim fault keys get both prefixes, so "Foo.summary" matches a fault class
                        // FAULTS_PREFIX + "vim.fault.Foo".
                        this.addToFaultMessageMap(
                                localeDirName,
                                vmsgFile,
                                FAULTS_PREFIX + VIM_FAULTS_PREFIX);
                    }
                    else if (resourceFilename.equals(ENUM_VMSG_FILENAME))
                    {
                        // Stored as "vim.enum." plus the file key, the form localizeEnum builds
                        // for faults in the vim fault package.
                        this.addToEnumMessageMap(localeDirName, vmsgFile, VIM_ENUMS_PREFIX);
                    }
                }
            }
        }

        //  proceed with vmodl.fault and vmodl.enum
        File coreLocaleResourceDir = new File(this.locales.getCoreLocaleDir());
        // Vmodl files come from a separate core directory; if it cannot be listed only the vmodl
        // pass is skipped, and the vim entries already loaded remain.
        File[] coreLocaleDirs = coreLocaleResourceDir.listFiles();

        if (coreLocaleDirs == null)
        {
            return;
        }

        for (File currentLocaleDir: coreLocaleDirs)
        {
            String localeDirName = currentLocaleDir.getName();
            if (currentLocaleDir.isDirectory() == false ||
                this.locales.isSupported(localeDirName) == false)
            {
                continue;
            }

            File[] resourceFiles = currentLocaleDir.listFiles();
            if (resourceFiles == null)
            {
                continue;
            }

            for (File resourceFile: resourceFiles)
            {
                if (resourceFile.isFile() == false)
                {
                    continue;
                }

                String resourceFilename = resourceFile.getName();
                if (resourceFilename.equals(FAULT_VMSG_FILENAME) == false &&
                    resourceFilename.equals(ENUM_VMSG_FILENAME) == false)
                {
                    continue;
                }

                String vmsgFilePath = resourceFile.getAbsolutePath();
                this.log.info("Loading vimbase resource file '" + vmsgFilePath + "'");
                Properties vmsgFile = this.loadResourceFileInUtf8(vmsgFilePath);

                if (resourceFilename.equals(FAULT_VMSG_FILENAME))
                {
                    // Vmodl fault keys match classes under FAULTS_PREFIX + "vmodl.fault.".
                    this.addToFaultMessageMap(
                            localeDirName,
                            vmsgFile,
                            FAULTS_PREFIX + VMODL_FAULTS_PREFIX);
                }
                else if (resourceFilename.equals(ENUM_VMSG_FILENAME))
                {
                    this.addToEnumMessageMap(localeDirName, vmsgFile, VMODL_ENUMS_PREFIX);
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    Properties
    loadResourceFileInUtf8(String filePath)
    {
        // A Reader is passed so the file is read as UTF-8 rather than the ISO-8859-1 that
        // Properties uses for byte streams.
        Properties file = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(filePath), StringUtil.UTF8))
        {
            file.load(reader);
        }
        catch (IOException e)
        {
            // I/O failures are only logged, so a damaged file never stops construction; the caller
            // gets the entries read before the failure.
            this.log.warn("Error while loading file: " + filePath, e);
        }
        return file;
    }

    //--------------------------------------------------------------------------------------------------------------------
    public void
    addToFaultMessageMap(String localeDir, Properties properties, String faultsPrefix)
    {
        Properties faultsPrefixProperties = null;

        // Lookups use the lower-cased directory name, so the vim, vmodl and own files of one
        // locale share a single Properties.
        if (l10nFaultMessageMap.containsKey(localeDir.toLowerCase()))
        {
            faultsPrefixProperties = l10nFaultMessageMap.get(localeDir.toLowerCase());
        }
        else
        {
            faultsPrefixProperties = new Properties();
        }

        for (Enumeration<Object> keys = properties.keys(); keys.hasMoreElements();)
        {
            // Keys loaded from a properties file are always Strings, so the cast holds.
            String keyName = (String) keys.nextElement();
            if (keyName.equalsIgnoreCase(SIGNATURE))
            {
                continue;
            }

            // For example, key "Foo.summary" with prefix FAULTS_PREFIX + "vmodl.fault." becomes
            // FAULTS_PREFIX + "vmodl.fault.Foo.summary".
            String faultPrefixKeyName = faultsPrefix + keyName;
            faultsPrefixProperties.setProperty(faultPrefixKeyName, properties.getProperty(keyName));
        }

        // Needed when the Properties is new; for an existing one it stores the same object again.
        l10nFaultMessageMap.put(localeDir.toLowerCase(), faultsPrefixProperties);
    }

    //--------------------------------------------------------------------------------------------------------------------
    public void
    addToEnumMessageMap(String localeDir, Properties properties, String enumsPrefix)
    {
        Properties enumsPrefixProperties;

        // Same merge as for faults: one enum Properties per lower-cased locale, added to on each
        // call.
        if (l10nEnumMessageMap.containsKey(localeDir.toLowerCase()))
        {
            enumsPrefixProperties = l10nEnumMessageMap.get(localeDir.toLowerCase());
        }
        else
        {
            enumsPrefixProperties = new Properties();
        }

        for (Enumeration<Object> keys = properties.keys(); keys.hasMoreElements();)
        {
            String keyName = (String) keys.nextElement();

            if (keyName.equalsIgnoreCase(SIGNATURE))
            {
                continue;
            }

            // For example, "PowerState.on.label" with prefix "vim.enum." becomes
            // "vim.enum.PowerState.on.label".
            String enumPrefixKeyName = enumsPrefix + keyName;
            enumsPrefixProperties.setProperty(enumPrefixKeyName, properties.getProperty(keyName));
        }

        l10nEnumMessageMap.put(localeDir.toLowerCase(), enumsPrefixProperties);
    }

    //--------------------------------------------------------------------------------------------------------------------
    public void
    filter(
        Activation activation,
        ActivationResponseFilter.Future future
    )
    {
        Exception e             = activation.getFault();
        // The session locale, or the default when there is no session, may not be supported, so it
        // is converted next.
        String locale           = this.getLocale(activation);
        String supportedLocale  = this.locales.convertToSupported(locale);

        // Lower-cased to match the keys of the message maps.
        String matchingLocaleLowerCase = supportedLocale.toLowerCase();

        if (e != null)
        {
            // Conversion may return a different fault object; the activation is updated only when
            // the identity changed.
            Exception convertedFault = this.filterException(e, activation.getMethod(), matchingLocaleLowerCase);
            if (convertedFault != e)
            {
                activation.setFault(convertedFault);
            }
        }
        else
        {
            //  handle the case for return type containing fields of vrm type
            Object activationReturnValue = activation.getReturnValue();

            if (activationReturnValue != null)
            {
                // Localization mostly mutates the value in place; a new object comes back only
                // when the value is itself an exception that was converted.
                Object convertedValue = this.processReturnValue(activationReturnValue, matchingLocaleLowerCase);

                if (convertedValue != activationReturnValue)
                {
                    activation.setReturnValue(convertedValue);
                }
            }
        }

        // Completion is signalled after the fault or return value has been updated.
        future.setDone();
    }

    //--------------------------------------------------------------------------------------------------------------------
    public Object
    processReturnValue(Object value, String matchingLocale)
    {
        if (value == null)
        {
            return value;
        }

        Class<?> valueClass = value.getClass();

        // Each element is processed recursively and replaced in the same array when it changes, so
        // the array itself is returned.
        if (value instanceof Object[])
        {
            Object[] valueArray = (Object[]) value;

            for (int i = 0; i < valueArray.length; i++)
            {
                Object v = valueArray[i];
                Object convertedValue = this.processReturnValue(v, matchingLocale);

                if (convertedValue != v)
                {
                    valueArray[i] = convertedValue;
                }
            }

            return value;
        }
        else if (value instanceof Exception)
        {
            // Exceptions carried in return values are converted without a managed method and
            // localized like a thrown fault.
            Exception convertedFault = this.filterException((Exception) value, null, matchingLocale);

            // Only a converted fault is returned; a fault localized in place falls through and the
            // same object is returned.
            if (convertedFault != value)
            {
                return convertedFault;
            }
        }
        else if (value instanceof HmsDescription)
        {
            // Event labels and summaries are rewritten in place, so the same description is
            // returned.
            this.filterHmsDescription((HmsDescription) value, matchingLocale);
        }
        else if (i18nResponseReflectionMap.hasLocalizableFields(valueClass))
        {
            Set<String> fieldsToProcess = i18nResponseReflectionMap.getLocalizableFields(valueClass);

            for (String field: fieldsToProcess)
            {
                //  get the value of the field
                String getMethodName =
                        "get" + field.substring(0 ,1).toUpperCase();

                if (field.length() > 1)
                {
                    getMethodName += field.substring(1);
                }

                // Null parameter types and arguments make getMethod and invoke look up and call
                // the no-argument getter.
                Class[] parameterTypes = null;
                Object[] argList = null;

                try
                {
                    Method getMethod = valueClass.getMethod(getMethodName, parameterTypes);
                    Object fieldObject = getMethod.invoke(value, argList);

                    // Recursion lets faults, arrays and listed objects nested inside fields be
                    // localized too.
                    Object convertedFieldObject = this.processReturnValue(fieldObject, matchingLocale);

                    if (convertedFieldObject != fieldObject)
                    {
                        // The setter is called only when the field's value object was replaced,
                        // with the getter's return type as its parameter type.
                        this.setFieldValue(value, valueClass, field, getMethod.getReturnType(), convertedFieldObject);
                    }
                }
                catch (Exception ex)
                {
                    // A failure on one field is logged and the remaining fields are still
                    // processed.
                    this.log.error("Error while processing activation return value:", ex);
                }
            }

            return value;
        }

        return value;
    }

    //--------------------------------------------------------------------------------------------------------------------
    private void
    setFieldValue(
        Object object,
        Class<?> clazz,
        String field,
        Class<?> fieldType,
        Object newValue
    )
    throws Exception
    {
        // For example, field "faultCause" gives setter "setFaultCause".
        String setMethodName =
                "set" + field.substring(0 ,1).toUpperCase();

        if (field.length() > 1)
        {
            setMethodName += field.substring(1);
        }

        // Requires a public setter whose parameter type is exactly the getter's return type; a
        // missing one throws to the caller, which logs it.
        Method setMethod = clazz.getMethod(setMethodName, fieldType);
        setMethod.invoke(object, newValue);
    }

    //--------------------------------------------------------------------------------------------------------------------
    public void
    filterHmsDescription(HmsDescription description, String locale)
    {
        this.log.debug("Filtering VRM Server alarms.");

        TypedElementDescription[] eventInfoList = description.getEventInfo();
        // A description without event infos is left as is.
        if (eventInfoList == null)
        {
            return;
        }
        for (TypedElementDescription eventInfo: eventInfoList)
        {
            // With no alarm file for the locale, every event keeps its current label and summary.
            if (this.l10nAlarmMessageMap.containsKey(locale))
            {
                Properties localizedAlarms = this.l10nAlarmMessageMap.get(locale);

                String eventKey                 = eventInfo.getKey();
                // The helper maps the event key to its alarm file key, to which ".label" and
                // ".summary" are appended.
                String alarmVmsgEventKey        = this.i18nResponseFilterHelper.getAlarmVmsgEventKey(eventKey);
                String labelKey                 = alarmVmsgEventKey + RES_DESC_LABEL;
                String summaryKey               = alarmVmsgEventKey + RES_DESC_SUMMARY;

                //  translating label
                String currentLabel         = eventInfo.getLabel();
                // When the locale's alarm file has no such key, the fallback is built from the
                // event's current label.
                String label                = localizedAlarms.getProperty(labelKey, currentLabel + NON_LOCALIZED_MESSAGE);
                // Values in message files may carry spaces and surrounding quotes, which are
                // removed before the label is stored.
                label = label.trim();
                label = this.i18nResponseFilterHelper.removeSurroundingQuotes(label);
                eventInfo.setLabel(label);

                //  translate description/summary
                String currentsummary   = eventInfo.getSummary();
                // Same lookup as for the label, falling back on the current summary.
                String summary          = localizedAlarms.getProperty(summaryKey, currentsummary + NON_LOCALIZED_MESSAGE);
                summary = summary.trim();
                summary = this.i18nResponseFilterHelper.removeSurroundingQuotes(summary);
                eventInfo.setSummary(summary);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    private Exception
    filterException(Exception e, ManagedMethod method, String locale)
    {
        //  convert the exception to a vmodl fault where needed
        e = ExceptionToFaultConverter.toVmodlFaultAndLogIfConverted(e, method, this.log);
        // Localization changes the fault's message in place; the possibly converted fault is
        // returned so filter can swap it in.
        this.filterExceptionRecursively(e, locale);
        return e;
    }

    //--------------------------------------------------------------------------------------------------------------------
    /**
     * HMS methods can throw HmsMethodFault or HmsRuntimeFault types of fault.
     * The original message is set from getMessage() only when it is not set yet;
     * an existing original message is never overridden.
     */
    public static void
    fillInHmsGenericFaultOriginalMessage(Exception e)
    {
        // Only the exact classes match; subclasses of these faults are not touched.
        if (HmsMethodFault.class.equals(e.getClass()))
        {
            // Run before localization so the untranslated message survives in originalMessage once
            // setMessage replaces it.
            if (((HmsMethodFault) e).getOriginalMessage() == null)
            {
                ((HmsMethodFault) e).setOriginalMessage(((HmsMethodFault) e).getMessage());
            }
        }
        else if (HmsRuntimeFault.class.equals(e.getClass()))
        {
            if (((HmsRuntimeFault) e).getOriginalMessage() == null)
            {
                ((HmsRuntimeFault) e).setOriginalMessage(((HmsRuntimeFault) e).getMessage());
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    private void
    filterExceptionRecursively(Exception e, String locale)
    {
        // A null fault, possibly a null link in a cause chain, is logged and rejected by the
        // checker.
        new ArgumentChecker()
            .addCheckNotNull(e, "e")
            .checkLogErrorAndThrow(this.log);

        // Checked first, so HbrFault instances go to processHbrFault and skip the generic message
        // rewrite.
        if (e instanceof HbrFault)
        {
            this.processHbrFault((MethodFault) e, locale);
        }
        else if (e instanceof MethodFault || e instanceof RuntimeFault)
        {
            fillInHmsGenericFaultOriginalMessage(e);
            // Null when the locale has no fault map; the message is then left unchanged.
            String localizedMessage = this.getLocalizedMessage(e, locale);
            this.log.info("The localized message is: " + localizedMessage);

            Exception faultCause = null;

            if (e instanceof MethodFault)
            {
                if (localizedMessage != null)
                {
                    ((MethodFault) e).setMessage(localizedMessage);
                }
                // The cause is localized with the same locale, so a whole fault chain is
                // translated in one call.
                faultCause = ((MethodFault) e).getFaultCause();
            }
            else if (e instanceof RuntimeFault)
            {
                if (localizedMessage != null)
                {
                    ((RuntimeFault) e).setMessage(localizedMessage);
                }
                faultCause = ((RuntimeFault) e).getFaultCause();
            }

            if (faultCause != null)
            {
                this.filterExceptionRecursively(faultCause, locale);
            }
        }
        else
        {
            // Exceptions that are neither vmodl faults nor HbrFault go to processUnknownFault.
            this.processUnknownFault(e, locale);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    private void
    processHbrFault(MethodFault e, String locale)
    {
    }

    //--------------------------------------------------------------------------------------------------------------------
    private void
    processUnknownFault(Exception e, String locale)
    {
    }

    //--------------------------------------------------------------------------------------------------------------------
    public String
    getLocalizedMessage(Exception e, String locale)
    {
        String localizedMessage = null;
        // Only supported locales that had a fault.vmsg file have an entry; otherwise null is
        // returned.
        if (l10nFaultMessageMap.containsKey(locale))
        {
            Properties localizedFaults = l10nFaultMessageMap.get(locale);
            // May be null when the locale had no enum file; localizeEnum then keeps raw values.
            Properties localizedEnums = l10nEnumMessageMap.get(locale);

            Class<?> faultClass = e.getClass();
            String className    = faultClass.getName();
            // The key is the fully qualified fault class name followed by ".summary", the form the
            // loaders build.
            String faultKey     = className + RES_DESC_SUMMARY;

            // A fault with no translation falls back to a text built from the lookup key itself.
            localizedMessage    = localizedFaults.getProperty(faultKey, faultKey + NON_LOCALIZED_MESSAGE);
            // The fault's package decides which enum prefix its @enum placeholders use.
            String enumPrefix   = this.getEnumPrefix(faultKey);
            localizedMessage    = this.fillInPlaceholders(e, localizedMessage, enumPrefix, localizedEnums);
            localizedMessage    = localizedMessage.trim();
            // Trimmed and unquoted after the placeholders are filled, as message files may quote
            // their values.
            localizedMessage    = this.i18nResponseFilterHelper.removeSurroundingQuotes(localizedMessage);
        }
        return localizedMessage;
    }

    //--------------------------------------------------------------------------------------------------------------------
    private String
    getEnumPrefix(String faultKey)
    {
        String enumPrefix;

        // Vim faults use vim enums and vmodl faults use vmodl enums; every other fault uses the
        // server's own enum entries.
        if (faultKey.startsWith(FAULTS_PREFIX + VIM_FAULTS_PREFIX)) {
            enumPrefix = VIM_ENUMS_PREFIX;
        } else if (faultKey.startsWith(FAULTS_PREFIX + VMODL_FAULTS_PREFIX)) {
            enumPrefix = VMODL_ENUMS_PREFIX;
        } else {
            enumPrefix = VRMS_ENUMS_PREFIX;
        }

        return enumPrefix;
    }

    //--------------------------------------------------------------------------------------------------------------------
    //  Placeholders are resolved from the end of the message backwards.
    public String
    fillInPlaceholders(
        Exception e,
        String localizedMessage,
        String enumPrefix,
        Properties localizedEnums
    )
    {
        // Going backwards keeps the indices before each placeholder valid after splicing, and
        // inserted values are never scanned again.
        int endIndex            = localizedMessage.length() - 1;
        int closingBracket      = localizedMessage.lastIndexOf('}', endIndex);
        int openingBracket      = 0;

        // The loop runs while a '}' is found past index 0.
        while (closingBracket > 0)
        {
            openingBracket = localizedMessage.lastIndexOf('{', closingBracket);
            // A '}' with no '{' before it ends all substitution, leaving any earlier placeholders
            // as they are.
            if (openingBracket == -1)
            {
                this.log.warn("No opening bracket found while processing: " + localizedMessage);
                break;
            }

            String   argName                = localizedMessage.substring(openingBracket + 1, closingBracket);
            String   enumResourceKey        = null;
            int      enumL10nTagPos         = argName.indexOf(ENUM_L10N_TAG);

            if (enumL10nTagPos != -1)
            {
                enumResourceKey = argName.substring(enumL10nTagPos + ENUM_L10N_TAG.length());
                argName         = argName.substring(0, enumL10nTagPos);
            }

            // The property path is resolved against the fault, so "host.name" reads
            // getHost().getName().
            String placeholder = this.resolvePropertyPlaceholder(argName, e, localizedMessage);

            if (enumResourceKey != null)
            {
                placeholder = this.localizeEnum(enumResourceKey, placeholder, enumPrefix, localizedEnums);
            }

            // The whole {...} text, braces included, is replaced by the resolved value.
            localizedMessage = localizedMessage.substring(0, openingBracket)
                    + placeholder + localizedMessage.substring(closingBracket + 1);

            // The next search starts before the '{' just handled; at index 0 this gives -1 and
            // lastIndexOf then finds nothing.
            endIndex       = openingBracket - 1;

            closingBracket = localizedMessage.lastIndexOf('}', endIndex);
        }

        return localizedMessage;
    }

    //--------------------------------------------------------------------------------------------------------------------
    private Object
    invokeGet(String getterPrefix, Object targetObject, Class<?> objectClass, String propertyName)
    throws
            IllegalArgumentException,
            IllegalAccessException,
            InvocationTargetException,
            SecurityException,
            NoSuchMethodException
    {
        // Null arrays make getMethod and invoke treat the getter as taking no arguments.
        Class[]         noParameterTypes    = null;
        Object[]        noArgList           = null;

        // For example, prefix "is" and property "enabled" give "isEnabled".
        String          getMethodName = getterPrefix + propertyName.substring(0,1).toUpperCase();

        if (propertyName.length() > 1)
        {
            getMethodName += propertyName.substring(1);
        }

        // getMethod finds only public methods, inherited ones included; others raise
        // NoSuchMethodException.
        Method getMethod = objectClass.getMethod(getMethodName, noParameterTypes);
        return getMethod.invoke(targetObject, noArgList);
    }

    //--------------------------------------------------------------------------------------------------------------------
    private void
    logPlaceholderResolveFailure(String localizedMessage, Exception ex)
    {
        // The exception message is appended directly after the quoted message text.
        this.log.error("Failed to populate placeholder for message: '" + localizedMessage + "'" + ex.getMessage());
    }

    //--------------------------------------------------------------------------------------------------------------------
    /**
     * Takes a fault property and tries to resolve its value. The property values are resolved by reflection.
     * @param propertyPath - simple name or nested. Supports paths like propertyName, propertyName1.propertyName2
     * @param object - the object from which the property will be retrieved
     * @return the value of the property
     */
    private String
    resolvePropertyPlaceholder(String propertyPath, Object object, String localizedMessage)
    {
        // A dotted path is split so each part is read from the result of the part before it.
        String[] nestedPropertyPath = propertyPath.split("\\.");
        Object placeholderObj       = null;

        for (String propertyName : nestedPropertyPath)
        {
            // The class changes with each step, so each getter is looked up on the object reached
            // so far.
            Class<?> objectClass = object.getClass();

            try
            {
                // Tries getX first, then isX, and for msg only getMessage; any other failure ends
                // with MISSING_PLACEHOLDER.
                placeholderObj = invokeGet("get", object, objectClass, propertyName);
            }
            catch (NoSuchMethodException noGetMethodEx)
            {
                try
                {
                    placeholderObj = invokeGet("is", object, objectClass, propertyName);
                }
                catch (NoSuchMethodException e)
                {
                    // Only the msg property gets the getMessage fallback; other missing properties
                    // fail at once.
                    if (propertyName.equals(MSG_PROPERTY) == false)
                    {
                        logPlaceholderResolveFailure(localizedMessage, noGetMethodEx);
                        return MISSING_PLACEHOLDER;
                    }

                    try
                    {
                        placeholderObj = invokeGet("get", object, objectClass, MESSAGE_PROPERTY);
                    }
                    catch (NoSuchMethodException noGetMsgMethodEx)
                    {
                        logPlaceholderResolveFailure(localizedMessage, noGetMsgMethodEx);
                        return MISSING_PLACEHOLDER;
                    }
                    catch (Exception getMsgInvocationEx)
                    {
                        logPlaceholderResolveFailure(localizedMessage, getMsgInvocationEx);
                        return MISSING_PLACEHOLDER;
                    }
                }
                catch (Exception isInvocationEx)
                {
                    logPlaceholderResolveFailure(localizedMessage, isInvocationEx);
                    return MISSING_PLACEHOLDER;
                }
            }
            catch (Exception getInvocationEx)
            {
                logPlaceholderResolveFailure(localizedMessage, getInvocationEx);
                return MISSING_PLACEHOLDER;
            }

            // A null on the way stops the walk, and the placeholder becomes the text "null".
            if (placeholderObj == null)
            {
                break;
            }

            object = placeholderObj;
        }

        // Concatenation turns the value into a String via toString, or "null" for null.
        return placeholderObj + "";
    }

    //--------------------------------------------------------------------------------------------------------------------
    private String localizeEnum(
        String enumResourceKey,
        String value,
        String enumPrefix,
        Properties localizedEnums
    ) {
        String placeholder;

        // Empty or null values, or a locale without enum entries, keep the raw value.
        if (StringUtil.isEmptyOrNull(value) == false && localizedEnums != null)
        {
            // For example, prefix "vim.enum.", key "PowerState" and value "on" give
            // "vim.enum.PowerState.on.label".
            String enumLabelKey = enumPrefix + enumResourceKey + "." + value + ".label";
            String translatedEnum = localizedEnums.getProperty(enumLabelKey);
            if (translatedEnum != null)
            {
                placeholder = translatedEnum;
            }
            else
            {
                // An untranslated enum value keeps its resource key and raw value in the text so
                // the gap shows in the message.
                placeholder = "MISSING PLACEHOLDER " + enumResourceKey + "." + value;
            }

            placeholder = placeholder.trim();
            placeholder = this.i18nResponseFilterHelper.removeSurroundingQuotes(placeholder);
        }
        else
        {
            placeholder = value;
        }
        return placeholder;
    }

    //--------------------------------------------------------------------------------------------------------------------
    public String
    getLocale(Activation activation)
    {
        // The default applies when the activation has no user session.
        String locale = this.locales.getDefaultLocale();
        UserSession userSession = this.sessionLookup.findUserSession(activation);
        if (userSession != null)
        {
            // The session's locale is used as stored; filter converts it to a supported one.
            locale = userSession.getLocale();
        }
        return locale;
    }
}
//--------------------------------------------------------------------------------------------------------------------
