/*
 * Describes one registered HBR server to the rest of the system: its identity (name, UUID, managed
 * object id), certificate data, groups being configured or already configured, replication traffic
 * addresses and broker side. start takes a callback that runs when the server session changes.
 * Each group method returns a boolean for its own call.
 */
package com.vmware.hms.net;

import com.vmware.hms.host.ThumbprintAlgorithm;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.ConnectionMonitorRegistry;
import com.vmware.jvsl.sessions.net.Server;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public interface HbrServer
   extends Server<HbrServerView>, ConnectionMonitorRegistry
{
   String getName();

   UUID getUUID();

   String getMoId();

   void start(Runnable onServerSessionChanged) throws InterruptedException, ExecutionException;

   CertificateThumbprint getThumbprint(ThumbprintAlgorithm algorithm);

   boolean setConfiguringGroup(String groupName);

   boolean removeConfiguringGroup(String groupName);

   int getGroupsCount();

   boolean markGroupAsConfigured(String groupName);

   boolean removeConfiguredGroup(String groupName);

   String getPemCertificate();

   void scheduleBrokerTokenVerificationSync(HbrBrokerService brokerService);

   Set<String> getReplicationTrafficIpAddresses();

   HbrBrokerServer getHbrBrokerServer();
}
