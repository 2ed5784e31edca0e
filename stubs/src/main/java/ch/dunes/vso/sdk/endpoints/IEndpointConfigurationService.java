/*
 * Stand-in for the orchestration host's SDK: the store of a plug-in's endpoint configurations, which
 * the host hands to the plug-in as the bean "endpointConfigurationService".
 */
package ch.dunes.vso.sdk.endpoints;

import java.io.IOException;
import java.util.Collection;

public interface IEndpointConfigurationService {

   /** The stored configuration with this id, or null. */
   IEndpointConfiguration getEndpointConfiguration(String id) throws IOException;

   Collection<IEndpointConfiguration> getEndpointConfigurations() throws IOException;

   /** A new, not yet stored, configuration with this id. */
   IEndpointConfiguration newEndpointConfiguration(String id) throws IOException;

   void saveEndpointConfiguration(IEndpointConfiguration configuration) throws IOException;

   void deleteEndpointConfiguration(String id) throws IOException;

   /** The store of another plug-in of the host, by the plug-in's name. */
   IEndpointConfigurationService getEndpointConfigurationServiceForPlugin(String pluginName) throws IOException;
}
