/* Stand-in for the remote-call runtime's HTTP server bean: endpoints, services (servlets by
 * path), filters, the request thread pool, the TLS cipher list and a configurator run just before
 * start. */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Filter;
import com.vmware.vim.vmomi.server.http.Service;

import java.util.concurrent.Executor;

public abstract class AbstractServer {
   /** Called with the server right before it starts, to adjust the underlying container. */
   @FunctionalInterface
   public interface ServerConfigurator {
      void configure(AbstractServer server);
   }

   private Endpoint[] endpoints = new Endpoint[0];
   private Service[] services = new Service[0];
   private Filter[] filters = new Filter[0];
   private Executor threadPool;
   private String[] enabledSSLCiphers;
   private ServerConfigurator serverConfigurator;

   public abstract void start() throws Exception;

   public abstract void stop() throws Exception;

   public Endpoint[] getEndpoints() {
      return endpoints;
   }

   public void setEndpoints(Endpoint[] endpoints) {
      this.endpoints = endpoints;
   }

   public Service[] getServices() {
      return services;
   }

   public void setServices(Service[] services) {
      this.services = services;
   }

   public Filter[] getFilters() {
      return filters;
   }

   public void setFilters(Filter[] filters) {
      this.filters = filters;
   }

   public Executor getThreadPool() {
      return threadPool;
   }

   public void setThreadPool(Executor threadPool) {
      this.threadPool = threadPool;
   }

   public String[] getEnabledSSLCiphers() {
      return enabledSSLCiphers;
   }

   public void setEnabledSSLCiphers(String[] enabledSSLCiphers) {
      this.enabledSSLCiphers = enabledSSLCiphers;
   }

   public ServerConfigurator getServerConfigurator() {
      return serverConfigurator;
   }

   public void setServerConfigurator(ServerConfigurator serverConfigurator) {
      this.serverConfigurator = serverConfigurator;
   }
}
