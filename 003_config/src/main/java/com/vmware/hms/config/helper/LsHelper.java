/*
 * Wraps a LookupService client for listing, registering and removing VR service registrations. The
 * constructor fetches the service content once and keeps an unsigned ServiceRegistration stub for
 * reads. Writes use a fresh stub whose requests are signed with the SSO admin key and SAML token.
 * Registration names follow mkHmsServiceName, and cleanupHmsRegistrations parses that same form to
 * find the registrations that belong to one VC. registerHms takes the nodeId from the VC's own
 * registration.
 */
package com.vmware.hms.config.helper;

import com.vmware.hms.config.error.LsRegistrationError;
import com.vmware.hms.config.error.LsUnregistrationError;
import com.vmware.hms.config.error.VrConfigException;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * LookupService helper and stub creator.
 */
public class LsHelper {

    protected static final String HMS_NAME_PREFIX = "vrms-";
    protected static final String HMS_NAME_SEPARATOR = "--";
    protected static final String VCHMS_SERVICE_SUFFIX = "_com.vmware.vcHms";
    /**
     * Matches the service and endpoint types that registerHms writes, so cleanup sees exactly
     * those registrations.
     */
    protected static final ServiceRegistration.Filter HMS_FILTER = new ServiceRegistration.Filter(null, null,
            new ServiceRegistration.ServiceType("com.vmware.cis", "com.vmware.vr.vrms"),
            new ServiceRegistration.EndpointType("vmomi", "com.vmware.vim.hms"));
    protected final Client ls;
    protected final ServiceInstance lsSi;
    protected final ServiceContent content;
    protected final ServiceRegistration svcReg;

    /**
     * Makes remote calls; the client must be connected before a helper is constructed.
     */
    public LsHelper(Client ls) {

        this.ls = ls;
        lsSi = (ServiceInstance) ls.createStub(ServiceInstance.class, "ServiceInstance");
        content = lsSi.retrieveServiceContent();
        ManagedObjectReference serviceReg = content.getServiceRegistration();
        svcReg = (ServiceRegistration) ls.createStub(ServiceRegistration.class, serviceReg);
    }

    public ServiceRegistration.Info[] findServices() {
        // A null filter lists every registration, of any type.
        return svcReg.list(null);
    }

    public boolean vcHmsServiceExist(String vcUuid) {
        boolean ret = false;
        try {
            // A missing id raises EntryNotFoundFault, and a null result is also treated as absent;
            // the id is the VC uuid plus the fixed suffix.
            if(null == svcReg.get(vcUuid + VCHMS_SERVICE_SUFFIX)) {
                ret = false;
            } else {
                ret = true;
            }
        } catch (EntryNotFoundFault enf) {
            ret = false;
        }
        return ret;
    }

    public static String mkHmsServiceName(String hmsUuid, String vcUuid) {
        // E.g. hmsUuid "h1" and vcUuid "vc1" give "vrms-h1--vc1".
        return HMS_NAME_PREFIX + hmsUuid + HMS_NAME_SEPARATOR + vcUuid;
    }

    /**
     * Removes every VR registration whose name ends in this VC's uuid (case-insensitive); the
     * first delete failure stops the loop and leaves later entries in place.
     */
    public void cleanupHmsRegistrations(String vcUuid, PrivateKey ssoAdminKey, SamlToken ssoAdminToken) {
        ServiceRegistration.Info[] hmsServices = svcReg.list(HMS_FILTER);
        if (hmsServices == null) {
            return;
        }

        for (ServiceRegistration.Info hmsService : hmsServices) {
            String name = hmsService.getServiceNameDefault();
            if (name.startsWith(HMS_NAME_PREFIX)) {
                String hmsServiceName = name.substring(HMS_NAME_PREFIX.length());
                // "h1--vc1" splits into ["h1","vc1"]; a name with any other number of "--" parts
                // is skipped.
                String[] terms = hmsServiceName.split(HMS_NAME_SEPARATOR);
                if ((terms.length == 2) && vcUuid.equalsIgnoreCase(terms[1])) {
                    try {
                        svcRegStub(ssoAdminKey, ssoAdminToken).delete(hmsService.getServiceId());
                    } catch (Exception e) {
                        throw new LsUnregistrationError("Unable to remove pre-existing VR registration for VC " + vcUuid,
                                e);
                    }
                }
            }
        }
    }

    /**
     * Returns the first listed match, or null when the list is null or empty.
     */
    public ServiceRegistration.Info findService(String product, String productType, String endpointProtocol,
            String endpointType) {
        ServiceRegistration.Info[] services = findServices(product, productType, endpointProtocol, endpointType);
        if (services != null && services.length > 0) {
            return services[0];
        }
        return null;
    }

    public ServiceRegistration.Info[] findServices(String product, String productType, String endpointProtocol,
            String endpointType) {
        return svcReg.list(new ServiceRegistration.Filter(null, null,
                new ServiceRegistration.ServiceType(product, productType),
                new ServiceRegistration.EndpointType(endpointProtocol, endpointType)));
    }

    public void registerHms(PrincipalId solUser, String description, Map<String, String> svcAttrs, String hmsUuid,
                            String vcUuid, String serviceVersion, String endpointUrl, X509Certificate certificate,
                            PrivateKey ssoAdminKey, SamlToken ssoAdminToken) {
        ServiceRegistration.ServiceType svcType = new ServiceRegistration.ServiceType("com.vmware.cis", "com.vmware.vr.vrms");
        
        String certificateStr;
        try {
            // The default Base64 codec does not chunk, so the result is one line of base64 DER.
            certificateStr = new Base64().encodeToString(certificate.getEncoded());
        } catch (CertificateEncodingException e2) {
            throw new VrConfigException("Remote failure.", e2,
                    "com.vmware.vr.config.general_failure", null);
        }

        ServiceRegistration.Endpoint[] endpoints = new ServiceRegistration.Endpoint[2];
        try {
           URI vmodlUrl  = new URI(endpointUrl);
           endpoints[0] = new ServiceRegistration.Endpoint(vmodlUrl,
                    new ServiceRegistration.EndpointType("vmomi", "com.vmware.vim.hms"),
                    new String[] { certificateStr }, null);
           URI healthStatusUrl = new URI(vmodlUrl.getScheme(),
                                                      vmodlUrl.getUserInfo(),
                                                      vmodlUrl.getHost(),
                                                      5480,
                                                      "/configureserver/health/hms",
                                                      null,
                                                      null);
           endpoints[1] = new ServiceRegistration.Endpoint(healthStatusUrl,
                   new ServiceRegistration.EndpointType("rest", "com.vmware.hms.health"),
                   new String[] { certificateStr }, null);
        } catch (URISyntaxException e1) {
            throw new VrConfigException("Remote failure.", e1,
                    "com.vmware.vr.config.general_failure", null);
        }
        // Attributes follow the iteration order of svcAttrs; a null map throws
        // NullPointerException.
        ServiceRegistration.Attribute[] attributes = new ServiceRegistration.Attribute[svcAttrs.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : svcAttrs.entrySet()) {
            attributes[i++] = new ServiceRegistration.Attribute(entry.getKey(), entry.getValue());
        }
        
        String nodeId;
        try {
            // The VC's registration is looked up with vcUuid as its service id; if it is absent,
            // registration stops before anything is created.
            nodeId = getNodeIdFromVcenterRegistration(svcRegStub(ssoAdminKey, ssoAdminToken), vcUuid);
        } catch (EntryNotFoundFault e) {
            throw new LsRegistrationError("Could not obtain nodeId from vCenter Server LookupService registration.", e);
        }
        ServiceRegistration.CreateSpec spec = new ServiceRegistration.CreateSpec(serviceVersion, "", "",
                "", "", endpoints, attributes, "",
                mkHmsServiceName(hmsUuid, vcUuid), "", description,
                solUser.getName().contains("@")? solUser.getName() : solUser.getName()+"@"+solUser.getDomain(),
                        svcType, nodeId);
        try {
            // The service id is hmsUuid; any failure, including an existing id, is wrapped as
            // LsRegistrationError.
            svcRegStub(ssoAdminKey, ssoAdminToken).create(hmsUuid, spec);
        } catch (Exception e) {
            throw new LsRegistrationError("Could not create LookupService registration.", e);
        }
    }

    /**
     * Returns a new stub on every call, so a request context set on it never reaches the shared
     * svcReg field.
     */
    protected ServiceRegistration svcRegStub() {
        ManagedObjectReference serviceReg = content.getServiceRegistration();
        return (ServiceRegistration)ls.createStub(ServiceRegistration.class, serviceReg);

    }

    protected ServiceRegistration svcRegStub(PrivateKey ssoAdminKey, SamlToken ssoAdminToken) {
        ServiceRegistration stub = svcRegStub();
        RequestContextImpl vlsiReqCtx = new RequestContextImpl();
        // Requests on this stub are signed with the SSO admin key and token, which the delete and
        // create calls require.
        vlsiReqCtx.setSignInfo(new SignInfoImpl(ssoAdminKey, ssoAdminToken));
        ((Stub)stub)._setRequestContext(vlsiReqCtx);
        return stub;
    }

    private String getNodeIdFromVcenterRegistration(ServiceRegistration svcRegStub, String vcUuid)
            throws EntryNotFoundFault {
        // A missing VC registration raises EntryNotFoundFault, which the caller converts.
        ServiceRegistration.Info vc = svcRegStub.get(vcUuid);
        return vc.getNodeId();
    }
}
