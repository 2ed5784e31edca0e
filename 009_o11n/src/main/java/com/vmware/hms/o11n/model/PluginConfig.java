/*
 * Singleton scripting entry point for run-time plugin configuration. The plugin factory is
 * injected through setPluginFactory, and every method delegates to it: remote VC credentials go to
 * the VC connection repository and cache, site and disk format listings go through the factory's
 * inventory, and connection settings are read from and saved to ConnectionConfiguration. Saving
 * settings always ends with a full plugin reinitialization through refreshCache.
 */
package com.vmware.hms.o11n.model;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.hms.o11n.HmsPluginFactory;
import com.vmware.hms.o11n.connection.impl.ConnectionConfiguration;
import com.vmware.hms.o11n.model.builder.VcEndpointBuilder;
import com.vmware.hms.o11n.util.ReplicationUtil;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginFactory;
import com.vmware.o11n.plugin.sdk.spring.PluginFactoryAware;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

/*
 * This class is a singleton for all plugin settings that can be configured at run-time.
 */
@VsoObject(singleton = true, description = "Handles plugin connection configuration")
public class PluginConfig extends ScriptingObject implements PluginFactoryAware {

   /**
    * Set only by setPluginFactory; every scripting method dereferences it, so a call before
    * injection throws NullPointerException.
    */
   HmsPluginFactory factory;

   public static PluginConfig createScriptingSingleton(IPluginFactory _factory) {
      // Works only when the given factory is an HmsPluginFactory; any other implementation fails
      // the cast.
      return (PluginConfig) ((HmsPluginFactory) _factory).createScriptingObject(PluginConfig.class);
   }

   @Override
   public void setPluginFactory(AbstractSpringPluginFactory pluginFactory) {
      factory = (HmsPluginFactory) pluginFactory;
   }

   /**
    * Registers a remote VC site.
    * @param remoteSite The remote site.
    * @param username The remote site username.
    * @param password The remote site password.
    */
   @VsoMethod
   public void registerRemoteVcSite(VcRemoteSite remoteSite, String username, String password) {
      // The token is keyed by the site's managed object reference and stored with the site URI as
      // text, so getUri() must not return null.
      factory.getVcConnectionRepository().putToken(remoteSite.getMoRef(), remoteSite.getUri().toString(), new UserToken(username, password));
   }

   /**
    * Unregister remote VC site.
    *
    * @param remoteSite The remote site.
    */
   @VsoMethod
   public void unregisterRemoteVcSite(VcRemoteSite remoteSite) {

      // The user name is read before the token is removed because the connection cache keys
      // servers by the pair of moRef and user name; with no token the pair carries a null user.
      IUserToken token = factory.getVcConnectionRepository().getToken(remoteSite.getMoRef());
      String userName = (token != null) ? (String) token.getPrincipal() : null;

      factory.getVcConnectionRepository().removeToken(remoteSite.getMoRef());
      factory.getVcConnectionCache().removeServer(new ImmutablePair<>(remoteSite.getMoRef(), userName));
   }

   /**
    * Retrieves a list of available sites.
    * @return The list of available sites.
    */
   @VsoMethod
   public List<Site> getSites() {
     return factory.getInventory().getSites();
   }

   /**
    * Retrieves the vCenter endpoints for a remote lookup service address.
    * @return The list of vCenter endpoints, or null if no address is given.
    */
   @VsoMethod
   public List<VcEndpoint> listVCsForRemoteLS(String remoteLSAddress) {
      // A null address short-circuits to null rather than to an empty list.
      if (remoteLSAddress == null) {
         return null;
      }

      return VcEndpointBuilder.build(remoteLSAddress);
   }

   @VsoMethod
   public DiskType[] getSupportedDiskFormats() {
      return ReplicationUtil.getSupportedDiskFormats(factory.getInventory(), null);
   }

   /**
    * Refreshes the plugin cache.
    */
   @VsoMethod
   public void refreshCache() {
      // saveConfigurationSettings relies on this reinitialization to bring the saved values into
      // use.
      factory.reInitializePlugin();
   }

   /**
    * Gets the configuration settings
    * @return the configuration settings.
    */
   @VsoMethod(description = "Retrieves the current configuration settings")
   public ConfigurationSettings getConfigurationSettings() {
      ConfigurationSettings configurationSettings = new ConfigurationSettings();
      ConnectionConfiguration connectionConfiguration = ConnectionConfiguration.get();

      // A fixed id means each call replaces the previous entry in the inventory's
      // "ConfigurationSettings" map instead of adding another one.
      configurationSettings.setId("vr-plugin.connection.config");
      configurationSettings.setConnectTimeout(connectionConfiguration.getConnectTimeout());
      configurationSettings.setMaxConnections(connectionConfiguration.getMaxConnections());
      configurationSettings.setSessionTimeout(connectionConfiguration.getSessionTimeout());

      factory.getInventory().addToInventory("ConfigurationSettings", configurationSettings);

      return configurationSettings;
   }

   /**
    * Saves the configuration settings
    * @param newConfigurationSettings The configuration settings to be saved.
    */
   @VsoMethod(description = "Saves the new configuration settings")
   public void saveConfigurationSettings(ConfigurationSettings newConfigurationSettings) {

      ConnectionConfiguration connectionConfiguration = ConnectionConfiguration.get();
      // The settings are saved before the refresh; if save throws, refreshCache is never reached.
      connectionConfiguration.save(newConfigurationSettings);

      refreshCache();
   }
}
