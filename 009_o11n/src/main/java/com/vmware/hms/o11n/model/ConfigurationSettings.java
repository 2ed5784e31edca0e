/*
 * The plug-in's connection settings as scripts read and change them: the maximum number of
 * connections, the session timeout in seconds and the connect timeout in milliseconds.
 */
package com.vmware.hms.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

@VsoObject(description = "Connection settings of the plug-in")
public class ConfigurationSettings extends ScriptingObject {

   private Integer maxConnections;

   private Integer sessionTimeout;

   private Integer connectTimeout;

   @VsoProperty(description = "Maximum number of connections")
   public Integer getMaxConnections() {
      return maxConnections;
   }

   public void setMaxConnections(Integer maxConnections) {
      this.maxConnections = maxConnections;
   }

   @VsoProperty(description = "Session timeout in seconds")
   public Integer getSessionTimeout() {
      return sessionTimeout;
   }

   public void setSessionTimeout(Integer sessionTimeout) {
      this.sessionTimeout = sessionTimeout;
   }

   @VsoProperty(description = "Connect timeout in milliseconds")
   public Integer getConnectTimeout() {
      return connectTimeout;
   }

   public void setConnectTimeout(Integer connectTimeout) {
      this.connectTimeout = connectTimeout;
   }
}
