/*
 * Keeps appliance configuration as a string map alongside an unmodifiable copy of the values it
 * started with, so callers can edit properties and later ask which ones changed. Typed getters go
 * through getPropValue, which rejects unknown or blank entries, and the URL builders derive
 * endpoints from the hms-address and hms-port values. setProp only changes keys already present,
 * while the named setters write their fixed key directly and can add it.
 */
package com.vmware.hms.config.vo;

import com.vmware.hms.config.error.IllegalArgumentError;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class VrmsSettings {
   protected final Map<String, String> settings;
   protected final Map<String, String> originalSettings;

   /**
    * Copies the incoming map twice, so later changes to the caller's map affect neither the
    * working nor the original values; a null map throws NullPointerException from putAll.
    */
   public VrmsSettings(Map<String, String> settings) {
      Map<String, String> originalSettings = new HashMap();
      originalSettings.putAll(settings);
      this.originalSettings = Collections.unmodifiableMap(originalSettings);
      this.settings = new HashMap();
      this.settings.putAll(settings);
   }

   public String getProp(String name) {
      return this.settings.get(name);
   }

   /**
    * Returns the previous value; unknown names are rejected with an IllegalArgumentError that
    * carries the name as its only argument.
    */
   public String setProp(String name, String value) {
      if (!this.settings.containsKey(name)) {
         List<String> args = new ArrayList(Arrays.asList(name));
         throw new IllegalArgumentError("Unknown property name: " + name, null, args);
      } else {
         return this.settings.put(name, value);
      }
   }

   public Map<String, String> getOriginalSettings() {
      return this.originalSettings;
   }

   /**
    * Collects entries that are new or whose value differs from the original, comparing with
    * Objects.equals so null values are handled; for example, original hms-port 8043 set to 8123
    * yields {hms-port=8123}, and setting it back to 8043 yields an empty map.
    */
   public Map<String, String> getModifiedSettings() {
      Map<String, String> result = new HashMap();

      for (Map.Entry<String, String> entry : this.settings.entrySet()) {
         if (!this.originalSettings.containsKey(entry.getKey()) || !Objects.equals(this.originalSettings.get(entry.getKey()), entry.getValue())) {
            result.put(entry.getKey(), entry.getValue());
         }
      }

      return result;
   }

   /**
    * Throws IllegalArgumentException when the key is missing or its value is null, empty or
    * whitespace, so every getter built on it returns a non-blank string.
    */
   public String getPropValue(String name) {
      if (!this.settings.containsKey(name)) {
         throw new IllegalArgumentException("Unknown setting: " + name);
      } else {
         String value = this.settings.get(name);
         if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("Empty setting: " + name);
         } else {
            return value;
         }
      }
   }

   public String getLocalVcAddress() {
      return this.getPropValue("hms-localvc-address");
   }

   public String getSiteName() {
      return this.getPropValue("hms-sitename");
   }

   public String getLocalVcPort() {
      return this.getPropValue("hms-localvc-port");
   }

   public String getLocalVcThumbprint() {
      return this.getPropValue("hms-localvc-thumbprint");
   }

   public String getHmsKeystorePassword() {
      return this.getPropValue("hms-keystore-password");
   }

   public String getHmsAddress() {
      return this.getPropValue("hms-address");
   }

   public String getConfigUrl() {
      try {
         return (new URI("http", null, this.getHmsAddress(), -1, "/", null, null)).toString();
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }
   }

   public String getHealthUrl() {
      try {
         return (new URI("https", null, this.getHmsAddress(), 5480, "/configureserver/health/hms", null, null)).toString();
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }
   }

   public String getHmsApiUrl() {
      try {
         return (new URI("https", null, this.getHmsAddress(), Integer.parseInt(this.getHmsPort()), null, null, null)).toString();
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }
   }

   public String getHmsPort() {
      return this.getPropValue("hms-port");
   }

   public String getHmsServerUuid() {
      return this.getPropValue("hms-server-uuid");
   }

   public String getLsUrl() {
      return this.getPropValue("hms-ls-url");
   }

   public String getLsThumbprint() {
      return this.getPropValue("hms-ls-thumbprint");
   }

   public String getSsoAdminUsername() {
      return this.getPropValue("hms-sso-admin");
   }

   public String getSolutionUser() {
      return this.getPropValue("hms-solution-username");
   }

   public String getSolutionDescription() {
      return this.getPropValue("hms-solution-description");
   }

   public String getVmId() {
      return this.getPropValue("vm-mo-id");
   }

   public String getAdminEmail() {
      return this.getPropValue("hms-localvc-adminmail");
   }

   public String getDbUser() {
      return this.getPropValue("hms-db-user");
   }

   public String getDbPassword() {
      return this.getPropValue("hms-db-password");
   }

   public String getJdbcUrl() {
      return this.getPropValue("javax-persistence-jdbc-url");
   }

   /**
    * Reads the map directly rather than through getPropValue, so a missing or blank uuid returns
    * true instead of throwing.
    */
   public boolean isInitialConfiguration() {
      return StringUtils.isBlank(this.settings.get("hms-server-uuid"));
   }

   /**
    * These named setters skip setProp's known-key check, so they add the key when absent, and the
    * change then shows in getModifiedSettings.
    */
   public String setHmsServerUuid(String uuid) {
      return this.settings.put("hms-server-uuid", uuid);
   }

   public String setHmsAddress(String address) {
      return this.settings.put("hms-address", address);
   }

   public String setSiteName(String siteName) {
      return this.settings.put("hms-sitename", siteName);
   }

   public String setLsUrl(String lsUrl) {
      return this.settings.put("hms-ls-url", lsUrl);
   }

   public String setLsThumbprint(String lsThumbprint) {
      return this.settings.put("hms-ls-thumbprint", lsThumbprint);
   }

   public String setSsoAdminUsername(String ssouser) {
      return this.settings.put("hms-sso-admin", ssouser);
   }

   public void setLsInfo(String lsUrl, String lsThumbprint) {
      this.setLsUrl(lsUrl);
      this.setLsThumbprint(lsThumbprint);
   }

   public String setVmId(String vmId) {
      return this.settings.put("vm-mo-id", vmId);
   }

   public String setSolutionUsername(String solUsername) {
      return this.settings.put("hms-solution-username", solUsername);
   }

   public String setAdminEmail(String email) {
      return this.settings.put("hms-localvc-adminmail", email);
   }
}
