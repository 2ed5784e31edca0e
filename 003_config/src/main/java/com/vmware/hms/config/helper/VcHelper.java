/*
 * Wraps a vCenter Server client connection for configuration work: granting admin permissions,
 * registering and unregistering an extension with its roles and proxy endpoint, reading server
 * settings, removing an alarm, and stopping the hbrsrv service on every host. The constructor
 * fetches the service content and internal content once, and most methods build fresh stubs from
 * those references on each call, so instances keep no other state between calls. stopAllHbrsrvuws
 * uses the filter from prepareServiceFilterSpec to walk the inventory from the root folder. It
 * pairs each host's service system with its service info and issues asynchronous stop calls, whose
 * futures are merged into one.
 */
package com.vmware.hms.config.helper;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.vmware.hms.config.error.IllegalArgumentError;
import com.vmware.hms.config.error.VcPermissionsManagementError;
import com.vmware.hms.config.error.VrConfigException;
import com.vmware.jvsl.cfg.CommandFactory;
import com.vmware.jvsl.cfg.ConfigException;
import com.vmware.jvsl.cfg.ExtensionXmlParser;
import com.vmware.jvsl.cfg.RegisterExtensionCommand;
import com.vmware.jvsl.cfg.ResourceLoader;
import com.vmware.jvsl.cfg.UnregisterExtensionCommand;
import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.alarm.Alarm;
import com.vmware.vim.binding.vim.alarm.AlarmManager;
import com.vmware.vim.binding.vim.fault.AuthMinimumAdminPermission;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.RemoveFailed;
import com.vmware.vim.binding.vim.fault.UserNotFound;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vim.binding.vim.host.ServiceSystem;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcHelper {

    private static final Logger log = LoggerFactory.getLogger(VcHelper.class);

    /**
     * Use admin role to grant admin privs
     */
    public static final int ADMIN_ROLE_ID = -1;

    /**
     * Used with the 1000 ms delay below, grantAdminPrivileges keeps retrying for about 300 seconds
     * while the user is still unknown.
     */
    private static final int SET_VC_PERMISSION_RETRIES = 300;
    private static final long SET_VC_PERMISSION_RETRY_DELAY = 1000;  // ms

    /**
     * Compared with ManagedObjectReference.getType() to tell the two kinds of objects apart in
     * property collector results.
     */
    private static final String HOST_SYSTEM_TYPE =
            MoRef.getVmodlTypeName(HostSystem.class);
    private static final String SERVICE_SYSTEM_TYPE =
            MoRef.getVmodlTypeName(ServiceSystem.class);
    /**
     * Matched case-insensitively against each host service key, so "HBRSRV" also matches.
     */
    public static final String HBRSRVUW_SERVICE_NAME = "hbrsrv";

    /**
     * Shared client for every stub this class creates; each public method makes at least one
     * remote call through it.
     */
    protected final Client vc;
    protected final ServiceInstanceContent content;
    protected final InternalServiceInstanceContent internalContent;

    public VcHelper(Client vc) {
        this.vc = vc;
        // Both content objects are fetched here once, so constructing a helper already needs a
        // live session.
        ServiceInstance vcSi = vc.createStub(ServiceInstance.class,
                "ServiceInstance");
        content = vcSi.getContent();
        internalContent = vcSi.retrieveInternalContent();
    }

    /**
     * Grants the admin role on the root folder to the given principal,
     * retrying while the user is not yet known to vCenter Server.
     *
     * @param principalId
     */
    public void grantAdminPrivileges(PrincipalId principalId) {
        AuthorizationManager am = vc.createStub(AuthorizationManager.class,
                content.getAuthorizationManager());

        AuthorizationManager.Permission permission =
                new AuthorizationManager.Permission(
                null,
                principalId.getDomain() + "\\" + principalId.getName(),
                false,
                ADMIN_ROLE_ID,
                true);
        AuthorizationManager.Permission[] permissions = { permission };

        // A successful call breaks out at once. UserNotFound sleeps and retries until the retries
        // run out, while NotFound and AuthMinimumAdminPermission fail at once. An interrupted
        // sleep is wrapped as a VrConfigException.
        for (int i = 0; i < SET_VC_PERMISSION_RETRIES; i++) {
            try {
                am.setEntityPermissions(content.getRootFolder(), permissions);
                break;
            } catch (UserNotFound unf) {
                if (i == SET_VC_PERMISSION_RETRIES - 1) {
                    throw new VcPermissionsManagementError(
                            "Permissions error.",
                            unf);
                }
                try {
                    Thread.sleep(SET_VC_PERMISSION_RETRY_DELAY);
                } catch (InterruptedException e) {
                    throw new VrConfigException("Remote failure.",
                            e,
                            "com.vmware.vr.config.general_failure",
                            null);
                }
            } catch (NotFound | AuthMinimumAdminPermission e) {
                throw new VcPermissionsManagementError(
                        "Permissions error.",
                        e);
            }
        }
    }

    /**
     * @param hmsExtKey
     * @param extFile
     */
    public void deleteExtension(String hmsExtKey,
            String extFile) {

        ExtensionManager extMgr = vc.createStub(ExtensionManager.class,
                content.getExtensionManager());
        // Looked up first so that an unregistered key returns without reading or parsing extFile
        // at all.
        Extension hmsExt = extMgr.findExtension(hmsExtKey);

        /*
         * If extension is not registered, just return
         */
        if (hmsExt == null) {
            return;
        }

        try {
            // The extension file is parsed only when the extension is registered. Any
            // ConfigException from parsing or from the unregister command is rethrown as
            // VrConfigException.
            ExtensionXmlParser.ExtensionData extensionData = CommandFactory
                    .getExtensionData(extFile);
            AuthorizationManager authMgr =
                    vc.createStub(AuthorizationManager.class,
                            content.getAuthorizationManager());
            ProxyService proxyService =
                    vc.createStub(ProxyService.class,
                            internalContent.getProxyService());
            new UnregisterExtensionCommand(extensionData,
                    extMgr,
                    authMgr,
                    proxyService).execute();
            return;
        } catch (ConfigException e) {
            throw new VrConfigException(
                    "Unable to unregister extension from vCenter Server.",
                    e, "com.vmware.vr.config.ext_config_failure", null);
        }
    }

    /**
     * Remove all the roles created by the extension.
     *
     * @param extensionRoles
     */
    protected void removeRoles(Set<String> extensionRoles) {

        /* Remove roles. */
        AuthorizationManager authManager = vc.createStub(
                AuthorizationManager.class,
                content.getAuthorizationManager());
        // The roles are matched by name, not by id, so every role whose name is in extensionRoles
        // is removed, whatever its id.
        AuthorizationManager.Role[] existingRoles = authManager.getRoleList();
        if (existingRoles == null) {
            log.warn(
                    "VC AuthorizationManager did not return any roles");
            return;
        }

        for (AuthorizationManager.Role role : existingRoles) {
            String roleName = role.getName();
            if (extensionRoles.contains(roleName)) {
                try {
                    // The false argument is vSphere's failIfUsed flag, so a role still assigned in
                    // permissions is removed anyway. NotFound means the role has already gone, and
                    // RemoveFailed is only logged so the loop goes on to the remaining roles.
                    authManager.removeRole(role.getRoleId(), false);
                } catch (NotFound notFound) {
                    // Ignore.
                } catch (RemoveFailed e) {
                    // Ignore to remove the other roles
                    log.warn("Unable to remove role: " + roleName, e);
                }
            }
        }
    }

    /**
     * @param proxySvc
     * @param extUri
     */
    protected void removeProxyEndpoint(ProxyService proxySvc, String extUri) {
        URI uri;

        try {
            /*
             * Keep only the part after an optional pipe separator
             */
            int pos = extUri.indexOf('|');
            if (pos >= 0) {
                extUri = extUri.substring(pos + 1);
            }

            uri = new URI(extUri);

            // Canonicalize any Ipv6 address that may appear in the URI
            uri = new URI(uri.getScheme(), uri.getUserInfo(),
                    InetUtil.canonicalizeIpv6Address(uri.getHost()),
                    uri.getPort(), uri.getPath(), uri.getQuery(),
                    uri.getFragment());
        } catch (URISyntaxException e) {
            // The error carries the argument name "extUri" so callers can report which input was
            // bad. The message shows extUri after the pipe prefix was stripped.
            List<String> args = new ArrayList<>(Arrays.asList(
                    new String[] { "extUri" }));
            throw new IllegalArgumentError(
                    "Bad extension URL: " + extUri, e, args);
        }

        // The endpoint is named host:port and tunnels to the bare host
        ProxyService.EndpointSpec endpoint = new ProxyService.RemoteTunnelSpec(
                uri.getHost() + ":" + uri.getPort(),
                ProxyService.AccessMode.httpOnly.toString(),
                InetUtil.stripBrackets(uri.getHost()),
                uri.getPort());

        try {
            // An endpoint that does not exist is ignored, so calling this twice has the same
            // effect as calling it once.
            proxySvc.removeEndpoint(endpoint);
        } catch (NotFound notFound) {
            // ignore
        }
    }

    /**
     * @param extFile
     * @param localeDir
     * @param defaultDomainName
     * @param cert
     */
    public void registerExtension(String extFile,
            String localeDir,
            String defaultDomainName,
            X509Certificate cert) {
        // These stubs come from a newly fetched ServiceInstance rather than the content cached by
        // the constructor.
        ServiceInstance vcSi = vc.createStub(ServiceInstance.class,
                "ServiceInstance");
        ExtensionManager extMgr = vc.createStub(ExtensionManager.class,
                vcSi.getContent().getExtensionManager());
        AuthorizationManager authManager =
                vc.createStub(AuthorizationManager.class,
                        vcSi.getContent().getAuthorizationManager());
        ProxyService proxyService = vc.createStub(ProxyService.class,
                vcSi.retrieveInternalContent().getProxyService());
        try {
            ExtensionXmlParser.ExtensionData extensionData = CommandFactory
                    .getExtensionData(extFile);
            ResourceLoader localeResourceLoader = new ResourceLoader(
                    localeDir, extensionData.getKey());
            // Only the host part of the client's endpoint URI is passed on; scheme, port and path
            // are dropped.
            String vcAddress = vc.getBinding().getEndpointUri().getHost();
            ManagedObjectReference rootFolder = vcSi.getContent()
                    .getRootFolder();
            new RegisterExtensionCommand(extMgr,
                    authManager,
                    extensionData,
                    localeResourceLoader,
                    proxyService,
                    vcAddress,
                    vc,
                    rootFolder,
                    defaultDomainName).execute();

            /*
             * Set the extension certificate, if one was given.
             */
            if (cert != null) {
                // The certificate is set only after the register command succeeds, and under the
                // key read from extFile. If the command throws, no certificate is set.
                extMgr.setCertificate(extensionData.getKey(),
                        CertificateValidator.toPEM(cert));
            }
            return;
        } catch (Exception e) {
            throw new VrConfigException(
                    "Unable to register extension in vCenter Server.", e,
                    "com.vmware.vr.config.ext_config_failure", null);
        }
    }

    /**
     * Picks the first usable name in this order: InstanceName, then FQDN, then ManagedIP, then
     * defaultSiteName. InstanceName is skipped when it is null, "localhost" or
     * "localhost.localdomain". FQDN and ManagedIP are skipped when they are null or only
     * whitespace. A value that is used is returned untrimmed.
     */
    public String getSiteName(String defaultSiteName) {
        OptionManager optMgr = vc.createStub(OptionManager.class,
                content.getSetting());
        OptionValue[] settings = optMgr.getSetting();
        String val = getSetting("VirtualCenter.InstanceName", settings);

        if (val == null || "localhost".equals(val) ||
                "localhost.localdomain".equals(val)) {
            val = getSetting("VirtualCenter.FQDN", settings);
            if (val == null || "".equals(val.trim())) {
                val = getSetting("VirtualCenter.ManagedIP", settings);
                if (val == null || "".equals(val.trim())) {
                    return defaultSiteName;
                } else {
                    return val;
                }
            } else {
                return val;
            }
        } else {
            return val;
        }
    }

    /**
     * Linear scan that returns the first setting whose key equals name, or null if none does.
     * settings must not be null. A matching value that is not a String makes the cast throw
     * ClassCastException.
     */
    protected String getSetting(String name, OptionValue[] settings) {
        for (OptionValue setting : settings) {
            if (name.equals(setting.getKey())) {
                return (String) setting.getValue();
            }
        }
        return null;
    }

    public String getInstanceUuid() {
        return content.getAbout().getInstanceUuid();
    }

    /**
     * Tries FQDN and then ManagedIP, treating null or whitespace-only values as missing. Unlike
     * getSiteName there is no default, so when both are missing a VrConfigException is thrown with
     * a null cause.
     */
    public String getManagementAddress() {
        OptionManager optMgr = vc.createStub(OptionManager.class,
                content.getSetting());
        OptionValue[] settings = optMgr.getSetting();
        String val = getSetting("VirtualCenter.FQDN", settings);
        if (val == null || "".equals(val.trim())) {
            val = getSetting("VirtualCenter.ManagedIP", settings);
            if (val == null || "".equals(val.trim())) {
                throw new VrConfigException(
                        "Unable to determine vCenter Server Management Address.",
                        null, "com.vmware.vr.config.general_failure", null);
            } else {
                return val;
            }
        } else {
            return val;
        }
    }

    /**
     * Fetches the reverse proxy http port configured in vCenter Server.
     *
     * @throws VrConfigException if the port is not set
     * @return the reverse proxy http port
     */
    public String getRhttpProxyHttpPort() {
        OptionManager optMgr = vc.createStub(OptionManager.class,
                content.getSetting());
        OptionValue[] settings = optMgr.getSetting();
        // The port is returned as the raw setting string. It is not parsed or range-checked, so
        // the caller gets exactly what vCenter Server stores.
        String val = getSetting("config.vpxd.rhttpproxy.httpport", settings);

        if (val == null || "".equals(val.trim())) {
            throw new VrConfigException(
                    "Unable to determine vCenter Server Reverse proxy http port.",
                    null, "com.vmware.vr.config.general_failure", null);
        } else {
            return val;
        }
    }

    /**
     * Removes the alarm with the given system name from the root folder,
     * if it exists.
     *
     * @param alarmSystemName
     */
    public void removeAlarm(String alarmSystemName) {
        ManagedObjectReference rootFolder = content.getRootFolder();
        AlarmManager alarmManager = vc.createStub(AlarmManager.class,
                content.getAlarmManager());

        // Only alarms defined on the root folder are searched. Each one costs a getInfo call, and
        // findAny keeps just one match, so if two alarms share a system name only one is removed
        // per call.
        Alarm alarm = Arrays.stream(alarmManager.getAlarm(rootFolder))
                .map(mor -> vc.createStub(Alarm.class, mor))
                .filter(a -> Objects.equals(a.getInfo().getSystemName(), alarmSystemName))
                .findAny()
                .orElse(null);

        if (alarm != null) {
            alarm.remove();
            log.info("Alarm \"" + alarmSystemName + "\" removed successfully");
        } else {
            log.warn("Alarm \"" + alarmSystemName
                    + "\" was not found in vCenter");
        }
    }

    /**
     * Returns true exactly when findExtension returns a non-null extension for the key.
     */
    public boolean extensionExist(String extensionKey) {
        ExtensionManager extMgr = vc.createStub(ExtensionManager.class,
                content.getExtensionManager());

        if (null != extMgr.findExtension(extensionKey)) {
            return true;
        }

        return false;
    }

    /**
     * Find all the host running hbrsrvuw instances and stop them asynchronously.
     * @return a CompletableFuture that is completed when all the hbrsrvuw instances
     * are stopped.
     * @throws InvalidProperty
     */
    public CompletableFuture<Void> stopAllHbrsrvuws() throws InvalidProperty {
        // Both HostSystem and ServiceSystem objects come back from one retrieval, each carrying
        // the single property that the filter requests for its type.
        PropertyCollector.FilterSpec filterSpec = prepareServiceFilterSpec();

        ManagedObjectReference pcMoRef = content.getPropertyCollector();
        PropertyCollector propertyCollector = vc.createStub(PropertyCollector.class,
                pcMoRef);
        // Integer.MAX_VALUE only asks for as many objects per page as possible. The server may
        // still page the result, so the token loop below fetches the rest.
        PropertyCollector.RetrieveResult retrievedResult = propertyCollector.retrievePropertiesEx(
                new PropertyCollector.FilterSpec[] {filterSpec},
                new PropertyCollector.RetrieveOptions(Integer.MAX_VALUE));

        PropertyCollector.ObjectContent[] objects;
        // A null result or an empty first page means there are no hosts. In that case an already
        // completed future is returned.
        if (retrievedResult == null || (objects = retrievedResult.getObjects()) == null || objects.length == 0) {
            return CompletableFuture.completedFuture(null);
        }

        List<PropertyCollector.ObjectContent[]> resultObjectList = new ArrayList<>();
        resultObjectList.add(objects);

        // Retrieve data from the response object
        while (retrievedResult.getToken() != null) {
            retrievedResult = propertyCollector.continueRetrievePropertiesEx(retrievedResult.getToken());
            if (retrievedResult == null) {
                break;
            }
            resultObjectList.add(retrievedResult.getObjects());
        }

        // Process the results.
        Map<ManagedObjectReference, ManagedObjectReference> serviceSystem2HostMap = new HashMap<>();
        // A multimap, so equal ServiceInfo values from different hosts stay as separate entries,
        // each with its own service system reference.
        Multimap<ServiceInfo, ManagedObjectReference>  serviceInfo2semMap = ArrayListMultimap.create();
        for (PropertyCollector.ObjectContent objectContent : resultObjectList.stream().flatMap(Arrays::stream).collect(Collectors.toList())) {
            ManagedObjectReference object = objectContent.getObj();
            DynamicProperty[] propSet = objectContent.getPropSet();
            if (propSet == null || propSet.length == 0) {
                log.warn("Properties set for '{}' is empty. Skipping processing.",
                        object);
                continue;
            }

            if (HOST_SYSTEM_TYPE.equals(object.getType())) {
                // propSet[0] is the only property requested for hosts,
                // configManager.serviceSystem. Anything that is not a ServiceSystem reference is
                // logged and skipped.
                Object serviceSystem = propSet[0].getVal();
                if (!(serviceSystem instanceof ManagedObjectReference) ||
                        !SERVICE_SYSTEM_TYPE.equals(((ManagedObjectReference) serviceSystem).getType())) {
                    log.warn("Unexpected host '{}' property. Expected: 'ServiceSystem' Actual: '{}'. Skipping processing.",
                            object.getValue(), serviceSystem);
                    continue;
                }
                serviceSystem2HostMap.put((ManagedObjectReference) serviceSystem, object);
            } else if (SERVICE_SYSTEM_TYPE.equals(object.getType())) {
                // For service systems the only requested property is serviceInfo. Entries that are
                // not ServiceInfo are skipped, so those hosts are never stopped.
                Object serviceInfo = propSet[0].getVal();
                if (!(serviceInfo instanceof ServiceInfo)) {
                    log.warn("Unexpected service system '{}' property. Expected: 'ServiceInfo' Actual: '{}'. " +
                            "Skipping processing.", object.getValue(), serviceInfo);
                    continue;
                }
                serviceInfo2semMap.put((ServiceInfo) serviceInfo, object);
            }
        }

        // Stop the hbrsrvuws.
        return serviceInfo2semMap.entries().stream()
                .map(entry -> {
                    ServiceInfo serviceInfo = entry.getKey();
                    ManagedObjectReference serviceSystemMoRef = entry.getValue();

                    Service[] services = serviceInfo.getService();
                    if (services == null || services.length == 0) {
                        return CompletableFuture.<Void>completedFuture(null);
                    }

                    // Only the first service whose key matches is handled. If it is running, its
                    // stop future is returned at once. If it is stopped, the loop breaks and a
                    // completed future is returned. Keys that do not match are skipped.
                    for (Service service : services) {
                        if (!HBRSRVUW_SERVICE_NAME.equalsIgnoreCase(service.getKey())) {
                            continue;
                        }

                        ManagedObjectReference hostMoRef = serviceSystem2HostMap.get(serviceSystemMoRef);
                        String hostId = hostMoRef != null ? hostMoRef.getValue() : "NA";
                        if (service.isRunning()) {
                            log.info("Stopping '{}' service on host '{}'.", HBRSRVUW_SERVICE_NAME, hostId);
                            ServiceSystem serviceSystemStub =
                                    vc.createStub(ServiceSystem.class, serviceSystemMoRef);
                            VlsiCompletableFuture<Void> stopFuture = new VlsiCompletableFuture<>();
                            // The stop is asynchronous. stopFuture itself is returned, so the
                            // logging callback attached by whenComplete is not part of what the
                            // caller waits on.
                            serviceSystemStub.stop(service.getKey(), stopFuture);
                            stopFuture.whenComplete((res, throwable) -> {
                                if (throwable == null) {
                                    log.info("Successfully stopped '{}' service on host '{}'.",
                                            HBRSRVUW_SERVICE_NAME, hostId);
                                } else {
                                    log.error("Error occurred when stopping '{}' service on host '{}'.",
                                            HBRSRVUW_SERVICE_NAME, hostId);
                                }
                            });
                            return stopFuture;
                        } else {
                            log.info("Service '{}' is stopped on host '{}'.", HBRSRVUW_SERVICE_NAME, hostId);
                            break;
                        }
                    }
                    return CompletableFuture.<Void>completedFuture(null);
                })
                .reduce(CompletableFuture.completedFuture(null),
                        (left, right) -> CompletableFuture.allOf(left, right));
    }

    protected PropertyCollector.FilterSpec prepareServiceFilterSpec() {
        // Get service system of all hosts in realtime..
        String [] properties = new String[]{ "configManager.serviceSystem" };
        PropertyCollector.PropertySpec propSpec = new PropertyCollector.PropertySpec();
        // For hosts only configManager.serviceSystem is collected; setAll(false) limits the result
        // to that path.
        propSpec.setType(new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(MoRef.getVmodlTypeName(HostSystem.class))));
        propSpec.setPathSet(properties);
        propSpec.setAll(false);

        // Get service info on the service system of each host in real time
        PropertyCollector.PropertySpec serviceSystemPropSpec = new PropertyCollector.PropertySpec();
        serviceSystemPropSpec.setType(new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(MoRef.getVmodlTypeName(ServiceSystem.class))));
        // For service systems only serviceInfo is collected, and that is the list of services
        // checked in stopAllHbrsrvuws.
        serviceSystemPropSpec.setPathSet(new String[] { "serviceInfo" });
        serviceSystemPropSpec.setAll(false);

        // Prepare the traversal spec from the root folder
        // root --> (folder) & data center --> host folder --> (host folder) & compute resource --> host system --> service system
        PropertyCollector.TraversalSpec serviceSystemSelectionSpec = new PropertyCollector.TraversalSpec();
        // Last step of the walk: from a host to its service system. With skip false both the host
        // and the service system are reported.
        serviceSystemSelectionSpec.setName("configManager.serviceSystem");
        serviceSystemSelectionSpec.setPath("configManager.serviceSystem");
        serviceSystemSelectionSpec.setType(new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(MoRef.getVmodlTypeName(
                HostSystem.class))));
        serviceSystemSelectionSpec.setSkip(false);

        // From a compute resource or cluster to its hosts, then on to their service systems.
        PropertyCollector.TraversalSpec computeResourceSelectionSpec = new PropertyCollector.TraversalSpec();
        computeResourceSelectionSpec.setPath("host");
        computeResourceSelectionSpec.setType(new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(MoRef.getVmodlTypeName(
                ComputeResource.class))));
        computeResourceSelectionSpec.setSkip(false);
        computeResourceSelectionSpec.setSelectSet(new PropertyCollector.SelectionSpec[]{ serviceSystemSelectionSpec });

        // Build a recursive selection spec for hostfolder
        PropertyCollector.SelectionSpec hostFolderRecursiveSelectionSpec = new PropertyCollector.SelectionSpec();
        // Named reference that lets the host folder traversal apply itself again. It must match
        // the name set on hostSelectionSpec.
        hostFolderRecursiveSelectionSpec.setName("hostFolderSpec");

        PropertyCollector.TraversalSpec hostSelectionSpec = new PropertyCollector.TraversalSpec();
        hostSelectionSpec.setName("hostFolderSpec");
        hostSelectionSpec.setPath("childEntity");
        hostSelectionSpec.setType(new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(MoRef.getVmodlTypeName(Folder.class))));
        hostSelectionSpec.setSkip(false);
        // A host folder recurses into its child folders and also descends into the compute
        // resources among its children.
        hostSelectionSpec.setSelectSet(new PropertyCollector.SelectionSpec[]{ hostFolderRecursiveSelectionSpec, computeResourceSelectionSpec });

        PropertyCollector.TraversalSpec datacenterSelectionSpec = new PropertyCollector.TraversalSpec();
        datacenterSelectionSpec.setPath("hostFolder");
        datacenterSelectionSpec.setType(new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(MoRef.getVmodlTypeName(
                Datacenter.class))));
        // Datacenters are passed through, not reported, on the way to their host folder.
        datacenterSelectionSpec.setSkip(true);
        datacenterSelectionSpec.setSelectSet(new PropertyCollector.SelectionSpec[]{ hostSelectionSpec });

        // Build a recursive selection spec for folder
        PropertyCollector.SelectionSpec folderRecursiveSelectionSpec = new PropertyCollector.SelectionSpec();
        // Named reference for recursion into nested folders above datacenters. It must match the
        // name of folderSpec.
        folderRecursiveSelectionSpec.setName("folderSpec");

        PropertyCollector.TraversalSpec folderSpec = new PropertyCollector.TraversalSpec();
        folderSpec.setName("folderSpec");
        folderSpec.setPath("childEntity");
        folderSpec.setType(new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(MoRef.getVmodlTypeName(Folder.class))));
        folderSpec.setSkip(true);
        // From any folder under the root, the walk goes into both nested folders and datacenters.
        folderSpec.setSelectSet(new PropertyCollector.SelectionSpec[]{ folderRecursiveSelectionSpec, datacenterSelectionSpec });

        // Prepare the object spec with the root folder
        PropertyCollector.ObjectSpec[] objSpec = new PropertyCollector.ObjectSpec[]{new PropertyCollector.ObjectSpec() };
        objSpec[0].setObj(content.getRootFolder());
        // The root folder starts the walk but is not itself reported.
        objSpec[0].setSkip(true);
        objSpec[0].setSelectSet(new PropertyCollector.SelectionSpec[]{ folderSpec });

        // Prepare the filter spec properties
        PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
        filterSpec.setReportMissingObjectsInResults(true);
        filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { propSpec, serviceSystemPropSpec });
        filterSpec.setObjectSet(objSpec);

        return filterSpec;
    }
}
