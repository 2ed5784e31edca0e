/* Stand-in for the replication (HBR) server's generated API: ReplicationConfig, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class ReplicationConfig {
   public boolean clientEncryptionRequired;
   public RetentionPolicy policy;
   public int rpo;

   public boolean isClientEncryptionRequired() {
      return clientEncryptionRequired;
   }
   public void setClientEncryptionRequired(boolean clientEncryptionRequired) {
      this.clientEncryptionRequired = clientEncryptionRequired;
   }
   public RetentionPolicy getPolicy() {
      return policy;
   }
   public void setPolicy(RetentionPolicy policy) {
      this.policy = policy;
   }
   public int getRpo() {
      return rpo;
   }
   public void setRpo(int rpo) {
      this.rpo = rpo;
   }
}
