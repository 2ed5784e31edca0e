/* Stand-in for the replication server's generated API (hms): ReplicationTabularInfo, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ReplicationTabularInfo {
   public String hbrServerName;
   public String hbrServerUuid;
   public String name;
   public Boolean peerHealthy;
   public ManagedObjectReference replication;
   public ReplicationTabularInfo.Site sourceSite;
   public ReplicationTabularInfo.Site targetSite;
   public ReplicationTabularInfo.Vm vm;

   public String getHbrServerName() {
      return hbrServerName;
   }
   public void setHbrServerName(String hbrServerName) {
      this.hbrServerName = hbrServerName;
   }
   public String getHbrServerUuid() {
      return hbrServerUuid;
   }
   public void setHbrServerUuid(String hbrServerUuid) {
      this.hbrServerUuid = hbrServerUuid;
   }
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public Boolean getPeerHealthy() {
      return peerHealthy;
   }
   public Boolean isPeerHealthy() {
      return peerHealthy;
   }
   public void setPeerHealthy(Boolean peerHealthy) {
      this.peerHealthy = peerHealthy;
   }
   public ManagedObjectReference getReplication() {
      return replication;
   }
   public void setReplication(ManagedObjectReference replication) {
      this.replication = replication;
   }
   public ReplicationTabularInfo.Site getSourceSite() {
      return sourceSite;
   }
   public void setSourceSite(ReplicationTabularInfo.Site sourceSite) {
      this.sourceSite = sourceSite;
   }
   public ReplicationTabularInfo.Site getTargetSite() {
      return targetSite;
   }
   public void setTargetSite(ReplicationTabularInfo.Site targetSite) {
      this.targetSite = targetSite;
   }
   public ReplicationTabularInfo.Vm getVm() {
      return vm;
   }
   public void setVm(ReplicationTabularInfo.Vm vm) {
      this.vm = vm;
   }

   public static class Page {
      public ReplicationTabularInfo[] info;
      public int requestedCount;
      public int startPosition;
      public int totalCount;

      public Page() {
      }

      public Page(int startPosition, int requestedCount, int totalCount, ReplicationTabularInfo[] info) {
         this.startPosition = startPosition;
         this.requestedCount = requestedCount;
         this.totalCount = totalCount;
         this.info = info;
      }

      public ReplicationTabularInfo[] getInfo() {
         return info;
      }
      public void setInfo(ReplicationTabularInfo[] info) {
         this.info = info;
      }
      public int getRequestedCount() {
         return requestedCount;
      }
      public void setRequestedCount(int requestedCount) {
         this.requestedCount = requestedCount;
      }
      public int getStartPosition() {
         return startPosition;
      }
      public void setStartPosition(int startPosition) {
         this.startPosition = startPosition;
      }
      public int getTotalCount() {
         return totalCount;
      }
      public void setTotalCount(int totalCount) {
         this.totalCount = totalCount;
      }
   }

   public static class Site {
   }

   public static enum TabularProperty {
      status, name, currentRpoViolation, sourceSiteName, targetSiteName, hbrServerName;
   }

   public static class VcSite extends ReplicationTabularInfo.Site {
      public ManagedObjectReference hms;
      public ManagedObjectReference hmsServer;
      public String siteName;
      public ManagedObjectReference vc;

      public VcSite() {
      }

      public VcSite(ManagedObjectReference hmsServer, ManagedObjectReference hms, String siteName, ManagedObjectReference vc) {
         this.hmsServer = hmsServer;
         this.hms = hms;
         this.siteName = siteName;
         this.vc = vc;
      }

      public ManagedObjectReference getHms() {
         return hms;
      }
      public void setHms(ManagedObjectReference hms) {
         this.hms = hms;
      }
      public ManagedObjectReference getHmsServer() {
         return hmsServer;
      }
      public void setHmsServer(ManagedObjectReference hmsServer) {
         this.hmsServer = hmsServer;
      }
      public String getSiteName() {
         return siteName;
      }
      public void setSiteName(String siteName) {
         this.siteName = siteName;
      }
      public ManagedObjectReference getVc() {
         return vc;
      }
      public void setVc(ManagedObjectReference vc) {
         this.vc = vc;
      }
   }

   public static class Vm {
      public int length;
      public String name;
      public ManagedObjectReference vm;

      public Vm() {
      }

      public Vm(ManagedObjectReference vm, String name) {
         this.vm = vm;
         this.name = name;
      }

      public int getLength() {
         return length;
      }
      public void setLength(int length) {
         this.length = length;
      }
      public String getName() {
         return name;
      }
      public void setName(String name) {
         this.name = name;
      }
      public ManagedObjectReference getVm() {
         return vm;
      }
      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }
   }
}
