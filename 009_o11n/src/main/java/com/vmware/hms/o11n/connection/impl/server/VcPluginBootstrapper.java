/*
 * Turns each vCenter host listed in the endpoint configuration into a Deployment and adds it to a
 * repository created from the plugin factory. Each host gets its own UserToken built from its
 * administrator name and password, not the factory's token. The deployment id is the host part of
 * the host's URL.
 */
package com.vmware.hms.o11n.connection.impl.server;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;

import com.vmware.hms.o11n.HmsPluginFactory;
import com.vmware.hms.o11n.connection.IDeployment;
import com.vmware.hms.o11n.connection.impl.DeploymentRepository;
import com.vmware.hms.o11n.connection.impl.vcplugin.VcPluginConfigParser;
import com.vmware.hms.o11n.connection.impl.vcplugin.VirtualInfrastructureVC;
import com.vmware.hms.o11n.util.Util;

import java.net.URI;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcPluginBootstrapper {

   private static Logger _logger = LoggerFactory.getLogger(VcPluginBootstrapper.class);

   private IUserToken userToken;
   private DeploymentRepository repository;
   private HmsPluginFactory pluginFactory;

   public VcPluginBootstrapper(HmsPluginFactory pluginFactory) {
      this.userToken = pluginFactory.getUserToken();
      this.repository = DeploymentRepository.createInstance(pluginFactory);
      this.pluginFactory = pluginFactory;
   }

   public void bootstrap(IEndpointConfigurationService endpointConfigurationService) {

      VcPluginConfigParser configParser = new VcPluginConfigParser(endpointConfigurationService);

      Collection<VirtualInfrastructureVC> vcHosts = configParser.getVcHosts();
      
      createDeployments(vcHosts);
   }

   private void createDeployments(Collection<VirtualInfrastructureVC> vcHosts) {

      for (VirtualInfrastructureVC vcHost : vcHosts) {
         IUserToken token = new UserToken(vcHost.getAdministratorUsername(), vcHost.getAdministratorPassword());
         createDeployment(vcHost.getVcUrl(), token);
      }
   }

   private void createDeployment(String vcUrl, IUserToken token) {
      try {
         URI uri = Util.uriFromString(vcUrl);
         String deploymentId = uri.getHost();

         IDeployment deployment = new Deployment(token, uri, deploymentId, pluginFactory);
         repository.addDeployment(deployment);

         _logger.trace("Deployment created. for VC {}", vcUrl);
      } catch (Exception ex) {
         _logger.error("Cannot use VC deployment for VC {}", vcUrl, ex);
      }
   }

}
