/*
 * Base for VR configuration commands that report back as one JSON document on standard output. run
 * merges ls and lsthumbprint with subclass arguments, reads the keystore password under the
 * appliance configuration lock and loads the appliance certificate. When a lookup service URL is
 * present, it builds the VMODL context, SSO info and service-account STS client before calling the
 * subclass's run. Any failure in that phase is stored in error as a VrConfigException. respond
 * then prints the error details, certificate, version and settings while holding the lock.
 */
package com.vmware.hms.apps.util.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.hms.apps.util.App;
import com.vmware.hms.apps.util.lock.ApplianceConfigurationLock;
import com.vmware.hms.apps.util.lock.ConfigOperation;
import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.config.error.CertificateValidationError;
import com.vmware.hms.config.error.VrConfigException;
import com.vmware.jvsl.cfg.ExtensionXmlParser;
import com.vmware.jvsl.lookupsvc.HmsLookupService;
import com.vmware.jvsl.lookupsvc.HmsLookupServiceFactory;
import com.vmware.jvsl.sso.ServiceAccountStsService;
import com.vmware.jvsl.util.ArgParser;
import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.vim.binding.lookup.version.version2;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.http.SingleThumbprintVerifier;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.w3c.dom.Document;

public abstract class VrConfigAction extends App {
   /**
    * Null means success; respondImpl turns it into errorId, errorArgs and errorStacktrace.
    */
   protected VrConfigException error;
   public static final String DEFAULT_ALIAS = "jetty";
   public static final String DEFAULT_KEYSTORE = System.getProperty(
         "javax.net.ssl.keyStore", "/opt/vmware/hms/security/hms-keystore.jks");
   protected static final String[] REQUIRED_ARGS = new String[] {"ls", "lsthumbprint"};
   protected static final String[] DEFAULT_PKGS =
         new String[] {"com.vmware.vim.binding.lookup", "com.vmware.vim.binding.sso"};

   /**
    * Serializes access to appliance configuration; both the configuration read at the start of run
    * and the JSON response go through it.
    */
   protected final ApplianceConfigurationLock configLock =
         new ApplianceConfigurationLock();
   protected X509Certificate cert;
   protected SimpleContext ctx;
   protected SsoInfo ssoInfo;
   protected URI lsUri;
   protected HmsLookupService lookupSvc;
   protected ServiceAccountStsService stsService;
   protected String lockToken;

   public void run(String[] args) throws Exception {
      // Subclass arguments are appended after ls and lsthumbprint, and all are passed to ArgParser
      // as required.
      final String[] requiredArgs = (String[]) ArrayUtils.addAll(REQUIRED_ARGS, getRequiredArgs());
      ArgParser argParser = new ArgParser(args, requiredArgs);

      HmsConfigService configService = getConfigServiceWithLock();

      String ksalias = argParser.getArg("keystorealias", DEFAULT_ALIAS);
      String keystore = argParser.getArg("keystore", DEFAULT_KEYSTORE);
      configService.getProperty("hms-keystore-password");
      String kspass = configService.getProperty("hms-keystore-password");
      KeyStore ks = KeyStoreUtil.loadKeystore(keystore, kspass);
      // The certificate defaults to alias jetty in the HMS keystore and is later returned in PEM
      // form.
      cert = (X509Certificate) ks.getCertificate(ksalias);

      final String lsThumb = argParser.getArg("lsthumbprint");
      String ls = argParser.getArg("ls");

      // With a blank ls the subclass runs directly and run returns early: no context is created
      // and respond is not called, so no JSON is printed.
      if (StringUtils.isBlank(ls)) {
         run(argParser);
         return;
      }

      String[] packages = (String[]) ArrayUtils.addAll(DEFAULT_PKGS, getVmodlPackages());

      // Exceptions thrown here, before the try, such as a malformed ls URI, propagate out of run
      // and no response is printed.
      lsUri = new URI(ls);
      lookupSvc = HmsLookupServiceFactory.getLookupService(ls, lsThumb);
      ctx = new SimpleContext(packages);

      try {
         // The lookup service certificate must match lsThumb; the STS certificates read here are
         // passed to the service-account STS client along with a 10 minute lifetime.
         ssoInfo =
               new SsoInfo(ctx.makeSettings(lsUri, new SingleThumbprintVerifier(lsThumb),
                     version2.class));
         stsService = new ServiceAccountStsService(
               lookupSvc.getStsEndpoint(),
               lookupSvc.getServiceAccountManagementEndpoint(),
               ssoInfo.getStsCerts(),
               getConfigService().getProperty("hms-sa-file"),
               TimeUnit.MINUTES.toSeconds(10));

         run(argParser);
      } catch (Exception ex) {
         // Mapping example: an SslException caused by CertificateValidationException becomes
         // CertificateValidationError. An SslException with any other cause, or any other
         // exception, falls through to the general_failure message id.
         if (ex instanceof VrConfigException) {
            error = (VrConfigException) ex;
         } else if (ex instanceof SslException) {
            Throwable cause = ex.getCause();
            if (null != cause && cause instanceof CertificateValidationException) {
               error = new CertificateValidationError(
                     "Invalid client certificate thumbprint.", ex);
            }
         }
         if (null == error) {
            error =
                  new VrConfigException("Remote failure.", ex,
                        "com.vmware.vr.config.general_failure", null);
         }
      } finally {
         // The context is closed on every outcome, and respond runs afterwards whether the
         // subclass succeeded or failed.
         ctx.close();
      }
      respond();
   }

   /**
    * Following is the code to just read the extension Key and extension
    * Roles from the extension-template.xml
    * @param result
    */
   protected void extensionInfo(Map<String, Object> result){
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document extDocument = builder.parse("/opt/vmware/hms/conf/extension-template.xml");

         // Parse the key and role of the extension from the extension template.
         ExtensionXmlParser.ExtensionData extData = ExtensionXmlParser.parse(extDocument);
         result.put("extKey", extData.getKey());
         List<String> roleNames = new ArrayList<String>();
         for(AuthorizationManager.Role role: extData.getRoleInfo()){
            roleNames.add(role.getName());
         }
         result.put("roles", roleNames);
      } catch(Exception e){
         System.err.println("Unable to add extension info data: "+e);
      }
   }

   protected void respond() {
      configLock.call(new ConfigOperation<Void>() {
         @Override
         public Void call(final RandomAccessFile lockFile)
         throws IOException {
            respondImpl();
            return null;
         }
      });
   }

   protected void respondImpl() {
      try {
         // The marker lets a caller find where the JSON begins in output that may also contain
         // other text.
         System.out.print("VR_CONFIG_RESPONSE_JSON_BEGIN");
         ObjectMapper mapper = new ObjectMapper();
         Map<String, Object> result =
               new HashMap<String, Object>();
         result.put("errorId", error == null ? null : error.getMsgId());
         // On success errorId and errorStacktrace are null and errorArgs is an empty array, so
         // these keys are always present.
         result.put("errorArgs", error == null ? new String[] {} : error.getMsgArgs());
         if (error != null && error.getCause() != null) {
            result.put("errorStacktrace", ExceptionUtils.getStackTrace(error.getCause()));
         } else {
            result.put("errorStacktrace", null);
         }
         result.put("token", lockToken);
         result.put("certificate", CertificateValidator.toPEM(cert));
         result.put("applianceVersion", com.vmware.hms.App.VERSION);
         result.put("buildNumber", com.vmware.hms.App.BUILD_NUMBER);
         // Includes every configuration property returned by getAllProperties.
         result.put("settings", getConfigService().getAllProperties());
         extensionInfo(result);
         mapper.writeValue(System.out, result);
      } catch (IOException | CertificateEncodingException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Reads the configuration service while holding configLock; the lock file handle passed in is
    * not used.
    */
   protected HmsConfigService getConfigServiceWithLock() {
      return configLock.call(new ConfigOperation<HmsConfigService>() {
         @Override
         public HmsConfigService call(final RandomAccessFile lockFile)
         throws IOException {
            return getConfigService();
         }
      });
   }

   /**
    * The defaults add no arguments or VMODL packages beyond the base ones; subclasses override
    * these to extend them.
    */
   protected String[] getRequiredArgs() {
      return new String[0];
   }

   protected String[] getVmodlPackages() {
      return new String[0];
   }

   protected abstract void run(ArgParser argParser) throws Exception;
}
