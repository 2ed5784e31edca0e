/*
 * Connection context for an HMS server that adds the service instance and its content to the VMOMI
 * client and VMODL version held by ConnectionContext. The constructor is private, so instances
 * come only from the nested Builder. The client and version are required when the builder is
 * created, while the two service fields are optional setters.
 */
package com.vmware.hms.net;

import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class HmsConnectionContext
   extends ConnectionContext
{
   /**
    * Get the service instance.
    *
    * @return The service instance.
    */
   public ServiceInstance getSi()
   {
      return si;
   }

   /**
    * Get the service instance content.
    *
    * @return The service instance content.
    */
   public ServiceInstanceContent getSic()
   {
      return sic;
   }

   /**
    * Both fields are final but may be null when the matching Builder setter was never called
    * before build.
    */
   private final ServiceInstance si;
   private final ServiceInstanceContent sic;

   private HmsConnectionContext(
      ServiceInstance si,
      ServiceInstanceContent sic,
      Client vmomiClient,
      VmodlVersion vmodlVersion)
   {
      super(vmomiClient, vmodlVersion);
      this.si = si;
      this.sic = sic;
   }

   public static class Builder
   {
      private final Client vmomiClient;
      private final VmodlVersion version;
      private ServiceInstance si;
      private ServiceInstanceContent sic;

      public Builder(Client vmomiClient, VmodlVersion version)
      {
         this.vmomiClient = vmomiClient;
         this.version = version;
      }

      /**
       * The setters return the same builder, so calls chain, and calling one twice keeps only the
       * last value.
       */
      public Builder serviceInstance(ServiceInstance si)
      {
         this.si = si;
         return this;
      }

      public Builder servicInstanceContent(ServiceInstanceContent sic)
      {
         this.sic = sic;
         return this;
      }

      /**
       * Each call makes a new context from the builder's current fields, so one builder can
       * produce several contexts, and later setter calls leave contexts already built unchanged.
       */
      public HmsConnectionContext build()
      {
         return new HmsConnectionContext(this.si, this.sic, this.vmomiClient, this.version);
      }
   }
}
