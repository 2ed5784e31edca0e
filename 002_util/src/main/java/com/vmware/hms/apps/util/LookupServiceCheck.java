/*
 * Checks that a Lookup Service and a vCenter agree with each other and prints a JSON report. run
 * fetches the Lookup Service certificate summary, which must either validate or carry the expected
 * lsthumbprint. It then fetches the vCenter summary and instance uuid, looks that uuid up in the
 * Lookup Service and requires the registered thumbprint to equal the vCenter's. The response map
 * gains "ls", "vc" and "result" along the way, and the finally block always writes it, whether the
 * check passes, stops early or throws.
 */
package com.vmware.hms.apps.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.jvsl.lookupsvc.JvslLookupService;
import com.vmware.jvsl.lookupsvc.JvslLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.ServiceLookupException;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.ExtURI;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility to verify configuration of Lookup Service
 */
public class LookupServiceCheck extends App {


    /*--------------------------------------------------------
    - Constants
    --------------------------------------------------------*/

    protected static final String []REQUIRED_ARGS = {
            "ls",
            "lsthumbprint",
            "truststorepasswd",
            "vc",
    };


    /*--------------------------------------------------------
    - Module Private Helpers
    --------------------------------------------------------*/

    /**
     * Gets the server certificate summary of the Lookup Service.
     *
     * @return dict with the certificate summary, including thumbprint and valid
     */
    protected Map<String, String> retrieveLsCert(
            final ExtURI lsUrl, final String trustPasswd )
            throws Exception {

        // This map is filled by the anonymous subclass below, because the summary is reachable
        // only through the getCert override.
        final Map<String, String> _certInfo = new HashMap<String, String>();
        // Call the LsCertSummary utility class, but overriding run and getCert and have it stash
        // the results we really want.  We're just reusing code
        new LookupServiceCertSummary() {
            @Override
            public void run( String[] args ) throws Exception {
                // This override skips argument parsing, which is why run(null) is acceptable; the
                // URL and password come from the enclosing method's parameters.
                getCert( lsUrl,  getVmodlVersion(), trustPasswd );
            }

            @Override
            protected boolean isQuiet() {
                return true;
            }

            @Override
            protected Map<String, String> getCert(ExtURI uri, Class<?> version,
                                                  String truststorepasswd){
                Map <String ,String> info = super.getCert(uri, version, truststorepasswd);
                // The summary keys, including "valid" and "thumbprint" that run reads later, are
                // copied into _certInfo.
                _certInfo.putAll(info);
                return info;
            }
        }.run( null );

        return _certInfo;
    }


    /**
     * Gets the server certificate summary and the instance uuid of a live vCenter.
     *
     * @return dict with keys: thumbprint, uuid
     */
    protected Map<String, String> retrieveVcCert(
            final ExtURI vcUrl, final String trustPasswd )
            throws Exception {

        final Map<String, String> _certInfo = new HashMap<String, String>();
        new VcCertSummary() {
            @Override
            public void run( String[] args ) throws Exception {
                getCert( vcUrl, getVmodlVersion(), trustPasswd );
            }

            @Override
            protected boolean isQuiet() {
                return true;
            }

            @Override
            protected Map<String, String> getCert(ExtURI uri, Class<?> version,
                                                  String truststorepasswd){
                Map <String ,String> info = super.getCert(uri, version, truststorepasswd);
                _certInfo.putAll(info);
                return info;
            }

            @Override
            protected void ping(Client client){
                ServiceInstance vcSi = (ServiceInstance) client.createStub(
                        ServiceInstance.class, "ServiceInstance");
                // ping is overridden to read the instance uuid into the same map, which supplies
                // the "uuid" key that run uses.
                _certInfo.put("uuid", vcSi.getContent().getAbout().getInstanceUuid());
            }
        }.run(null);

        return _certInfo;
    }


    /*--------------------------------------------------------
    - Public
    --------------------------------------------------------*/

    @Override
    public void run( final String[] args ) throws Exception {
        final ObjectMapper mapper = new ObjectMapper();
        final Map <String, Object>  response = new HashMap<String, Object>() ;

        try {
            // An exception while parsing arguments or building the URIs ends in the catch below,
            // and its message becomes the "result".
            final ArgParser argParser = new ArgParser( args, REQUIRED_ARGS );

            final ExtURI lsUri = new ExtURI( argParser.getArg( "ls" ) );
            final String lsThumbprint = argParser.getArg( "lsthumbprint" );
            final String trustPasswd = argParser.getArg( "truststorepasswd" ) ;
            final ExtURI vcUri = new ExtURI( argParser.getArg( "vc" ) );


            // Initialize type registry
            try {
                // VmodlAlreadyLoadedException is swallowed so the check still runs when the type
                // registry was already set up in this JVM.
                VmodlContext.initContext( new String[]{
                        "com.vmware.vim.binding.vim",
                        "com.vmware.vim.binding.sso",
                        "com.vmware.vim.binding.lookup",
                } );
            } catch (VmodlAlreadyLoadedException e) {
                // Ignored
            }


            // Get LS server cert and fail if it doesn't match the expected lsthumbprint
            final Map<String, String> lsCert = retrieveLsCert( lsUri, trustPasswd );
            response.put( "ls", lsCert );
            // The expected thumbprint is checked only when validation failed. If "valid" is
            // "true", run goes straight on; if "valid" holds an SSL error, run continues only when
            // "thumbprint" equals lsthumbprint exactly, including case and colons.
            if (!Boolean.parseBoolean(lsCert.get("valid")))
            {
                if (!lsThumbprint.equals(lsCert.get("thumbprint")))
                {
                    response.put("result", "lsthumbprint_not_accepted");
                    // Returning here still runs the finally block, which prints "ls", a null "vc"
                    // and this result.
                    return;
                }
            }

            // Get VC cert
            Map<String, String> vcCert = retrieveVcCert( vcUri, trustPasswd );
            response.put( "vc", vcCert );


            // Do a Lookup Service query for the registered VC and make sure the thumbprint is consistent
            // with what we got from the VC server cert
            final String vcUuid = vcCert.get( "uuid" );
            // The Lookup Service client is built with the thumbprint actually seen on its
            // certificate, not with the lsthumbprint argument.
            final JvslLookupService ls = JvslLookupServiceFactory.getLookupService(
                    lsUri.toString(), lsCert.get( "thumbprint" ) );

            // The value stays "" when the uuid lookup throws ServiceLookupException, so an
            // unregistered VC ends as vcthumbprint_mismatch.
            String vcThumbprintInLs = "";
            try {
                vcThumbprintInLs = ls.getVcByUuid( vcUuid ).getThumbprint();
            }
            catch( ServiceLookupException e ) {
                // Ignore - will not be able to find if the VC hasn't yet been joined to the domain
            }
            // This is an exact string comparison, so the stored and the observed thumbprints must
            // use the same formatting.
            if ( !vcThumbprintInLs.equals( vcCert.get( "thumbprint") ) ) {
                response.put( "result", "vcthumbprint_mismatch" );
                return;
            }

            response.put( "result", "ok" );
        }
        catch( Exception e ) {
           // getMessage may be null, which gives a null "result" in the JSON.
           response.put( "result", e.getMessage() );
           return;
        }
        finally {
            // This keeps the "vc" key present, as null, when the vCenter step was never reached.
            if ( response.get( "vc" ) == null ) {
                response.put( "vc", null );
            }
            // Runs on success, on early return and on a caught failure alike, so the report is
            // printed on every path.
            mapper.writeValue( System.out, response );
        }
    }
}
