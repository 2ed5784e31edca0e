/* Stand-in for the remote-call runtime's plain HTTP endpoint (port, bind address, timeouts). */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Endpoint;

public class HttpEndpoint implements Endpoint {
   private final int port;
   private String host;
   private EndpointType endpointType = EndpointType.NON_BLOCKING_NIO;
   private int maxIdleTime;
   private int numAcceptors;
   private int acceptQueueSize;

   public HttpEndpoint(int port) {
      this.port = port;
   }

   @Override
   public int getPort() {
      return port;
   }

   @Override
   public String getHost() {
      return host;
   }

   public void setHost(String host) {
      this.host = host;
   }

   @Override
   public boolean isSecure() {
      return false;
   }

   public EndpointType getEndpointType() {
      return endpointType;
   }

   public void setEndpointType(EndpointType endpointType) {
      this.endpointType = endpointType;
   }

   public int getMaxIdleTime() {
      return maxIdleTime;
   }

   public void setMaxIdleTime(int maxIdleTime) {
      this.maxIdleTime = maxIdleTime;
   }

   public int getNumAcceptors() {
      return numAcceptors;
   }

   public void setNumAcceptors(int numAcceptors) {
      this.numAcceptors = numAcceptors;
   }

   public int getAcceptQueueSize() {
      return acceptQueueSize;
   }

   public void setAcceptQueueSize(int acceptQueueSize) {
      this.acceptQueueSize = acceptQueueSize;
   }
}
