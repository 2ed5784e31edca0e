/* Stand-in for the virtualization API binding type vm.ReplicationConfigSpec: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

public class ReplicationConfigSpec {
   public long generation;
   public String vmReplicationId;
   public String destination;
   public int port;
   public long rpo;
   public boolean quiesceGuestEnabled;
   public boolean paused;
   public Boolean netCompressionEnabled;
   public Boolean netEncryptionEnabled;
   public String encryptionDestination;
   public Integer encryptionPort;
   public String remoteCertificateThumbprint;
   public Boolean dataSetsReplicationEnabled;
   public com.vmware.vim.binding.vim.vm.ReplicationConfigSpec.DiskSettings[] disk;
   public long getGeneration() { return generation; }
   public void setGeneration(long generation) { this.generation = generation; }
   public String getVmReplicationId() { return vmReplicationId; }
   public void setVmReplicationId(String vmReplicationId) { this.vmReplicationId = vmReplicationId; }
   public String getDestination() { return destination; }
   public void setDestination(String destination) { this.destination = destination; }
   public int getPort() { return port; }
   public void setPort(int port) { this.port = port; }
   public long getRpo() { return rpo; }
   public void setRpo(long rpo) { this.rpo = rpo; }
   public boolean isQuiesceGuestEnabled() { return quiesceGuestEnabled; }
   public void setQuiesceGuestEnabled(boolean quiesceGuestEnabled) { this.quiesceGuestEnabled = quiesceGuestEnabled; }
   public boolean isPaused() { return paused; }
   public void setPaused(boolean paused) { this.paused = paused; }
   public Boolean getNetCompressionEnabled() { return netCompressionEnabled; }
   public void setNetCompressionEnabled(Boolean netCompressionEnabled) { this.netCompressionEnabled = netCompressionEnabled; }
   public Boolean getNetEncryptionEnabled() { return netEncryptionEnabled; }
   public void setNetEncryptionEnabled(Boolean netEncryptionEnabled) { this.netEncryptionEnabled = netEncryptionEnabled; }
   public String getEncryptionDestination() { return encryptionDestination; }
   public void setEncryptionDestination(String encryptionDestination) { this.encryptionDestination = encryptionDestination; }
   public Integer getEncryptionPort() { return encryptionPort; }
   public void setEncryptionPort(Integer encryptionPort) { this.encryptionPort = encryptionPort; }
   public String getRemoteCertificateThumbprint() { return remoteCertificateThumbprint; }
   public void setRemoteCertificateThumbprint(String remoteCertificateThumbprint) { this.remoteCertificateThumbprint = remoteCertificateThumbprint; }
   public Boolean getDataSetsReplicationEnabled() { return dataSetsReplicationEnabled; }
   public void setDataSetsReplicationEnabled(Boolean dataSetsReplicationEnabled) { this.dataSetsReplicationEnabled = dataSetsReplicationEnabled; }
   public com.vmware.vim.binding.vim.vm.ReplicationConfigSpec.DiskSettings[] getDisk() { return disk; }
   public void setDisk(com.vmware.vim.binding.vim.vm.ReplicationConfigSpec.DiskSettings[] disk) { this.disk = disk; }

   public static class DiskSettings {
      public int key;
      public String diskReplicationId;
      public int getKey() { return key; }
      public void setKey(int key) { this.key = key; }
      public String getDiskReplicationId() { return diskReplicationId; }
      public void setDiskReplicationId(String diskReplicationId) { this.diskReplicationId = diskReplicationId; }
   }
}
