/*
 * Holds a snapshot of an appliance's state (certificate, version, build, extension key, lock
 * token, roles, settings and an optional error), built either from explicit values or from a JSON
 * document. Both constructors parse the certificate PEM through parsePem and wrap the settings map
 * in a VrmsSettings, whose edits callers later read back through getSettings. The lock token,
 * ksAlias and SSO admin password are the only fields that can change after construction; the last
 * two are never filled by a constructor and stay null until their setters run.
 */
package com.vmware.hms.config.vo;

import com.vmware.hms.config.error.VrConfigException;
import com.vmware.hms.config.error.VrConfigExceptionMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CurrentApplianceSettings {
   private String ssoAdminPassword;
   private String ksAlias;

   protected final X509Certificate certificate;
   protected final String applianceVersion;
   protected final String buildNumber;
   protected final String extKey;
   protected final VrmsSettings settings;
   protected final Set<String> roles;

   protected VrConfigException error;
   protected String token;

   /**
    * Stores roles as given, without copying, so later changes to the caller's set show through
    * getRoles; a null settings map makes the VrmsSettings constructor throw NullPointerException.
    */
   public CurrentApplianceSettings(String certificate, String applianceVersion, String buildNumber, String extKey, String token, Set<String> roles, Map<String, String> settings, VrConfigException error) {
      this.certificate = parsePem(certificate);
      this.applianceVersion = applianceVersion;
      this.buildNumber = buildNumber;
      this.extKey = extKey;
      this.token = token;
      this.roles = roles;
      this.settings = new VrmsSettings(settings);
      this.error = error;
   }

   public CurrentApplianceSettings(String jsonDoc) {
      // Missing keys come back as null: a missing certificate fails in parsePem, and missing roles
      // or settings throw NullPointerException from the HashSet and VrmsSettings constructors.
      JSONObject json = (JSONObject)JSONValue.parse(jsonDoc);
      this.certificate = parsePem((String)json.get("certificate"));
      this.applianceVersion = (String)json.get("applianceVersion");
      this.buildNumber = (String)json.get("buildNumber");
      this.extKey = (String)json.get("extKey");
      this.token = (String)json.get("token");
      this.roles = new HashSet((List)json.get("roles"));
      this.settings = new VrmsSettings((Map)json.get("settings"));
      String errorId = (String)json.get("errorId");
      // An error is rebuilt only when errorId is present; errorArgs and errorStacktrace may be
      // absent and are then passed on as null.
      if (null == errorId) {
         this.error = null;
      } else {
         List<String> errorArgs = (List)json.get("errorArgs");
         this.error = VrConfigExceptionMapper.buildVrConfigException(errorId, null, errorArgs);
         this.error.setErrorStacktrace((String)json.get("errorStacktrace"));
      }

   }

   public X509Certificate getCertificate() {
      return this.certificate;
   }

   public String getApplianceVersion() {
      return this.applianceVersion;
   }

   public String getBuildNumber() {
      return this.buildNumber;
   }

   public VrmsSettings getSettings() {
      return this.settings;
   }

   public String getExtKey() {
      return this.extKey;
   }

   public String getLockToken() {
      return this.token;
   }

   public void setLockToken(String token) {
      this.token = token;
   }

   public Set<String> getRoles() {
      return this.roles;
   }

   public VrConfigException getError() {
      return this.error;
   }

   public String getSsoAdminPassword() {
      return this.ssoAdminPassword;
   }

   public String getKsAlias() {
      return this.ksAlias;
   }

   public void setKsAlias(String ksAlias) {
      this.ksAlias = ksAlias;
   }

   public void setSsoAdminPassword(String ssoAdminPassword) {
      this.ssoAdminPassword = ssoAdminPassword;
   }

   /**
    * Reads one X.509 certificate from the UTF-8 bytes of the PEM text; parse and I/O failures,
    * including UnsupportedEncodingException, are rethrown as a VrConfigException, while a null
    * argument throws NullPointerException unwrapped.
    */
   protected final X509Certificate parsePem(String certPem) {
      try {
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         byte[] cert = certPem.getBytes("UTF-8");
         try (ByteArrayInputStream inStream = new ByteArrayInputStream(cert)) {
            return (X509Certificate)cf.generateCertificate(inStream);
         }
      } catch (CertificateException | IOException e) {
         throw new VrConfigException("Remote failure.", e, "com.vmware.vr.config.general_failure", null);
      }
   }
}
