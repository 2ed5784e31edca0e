/*
 * Builds the Spring beans for lookup, inventory, single sign-on configuration and tagging. The
 * lookup factory gets its URL and thumbprint from properties. The tag gateway is wired to
 * whichever InventoryServiceFactory bean the container resolves by type.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.cfg.LookupServiceFactory;
import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.hms.gateway.is.impl.InventoryServiceFactory;
import com.vmware.hms.gateway.is.impl.LsInventoryServiceFactory;
import com.vmware.hms.gateway.is.tag.impl.TagGatewayImpl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
public class CisConfiguration {
   @Bean
   @DependsOn("hmsVmodlContext")
   public LookupServiceFactory lsFactory(@Value("${hms-ls-url}") String lsUrl, @Value("${hms-ls-thumbprint}") String lsThumbprint) {
      return new LookupServiceFactory(lsUrl, lsThumbprint);
   }

   @Bean
   public LsInventoryServiceFactory inventoryServiceFactory() {
      return new LsInventoryServiceFactory();
   }

   @Bean
   public SsoConfigFactory ssoFactory() {
      return new SsoConfigFactory();
   }

   @Bean
   public TagGatewayImpl tagGateway(InventoryServiceFactory inventoryServiceFactory) {
      return new TagGatewayImpl(inventoryServiceFactory);
   }
}
