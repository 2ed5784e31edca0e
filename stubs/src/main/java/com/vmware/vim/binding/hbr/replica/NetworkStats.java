/* Stand-in for the replication (HBR) server's generated API: NetworkStats, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import java.util.Calendar;

public class NetworkStats {
   public int errors;
   public long inbound;
   public long inboundTp;
   public int outbound;
   public long outboundTp;
   public Calendar startCollect;

   public int getErrors() {
      return errors;
   }
   public void setErrors(int errors) {
      this.errors = errors;
   }
   public long getInbound() {
      return inbound;
   }
   public void setInbound(long inbound) {
      this.inbound = inbound;
   }
   public long getInboundTp() {
      return inboundTp;
   }
   public void setInboundTp(long inboundTp) {
      this.inboundTp = inboundTp;
   }
   public int getOutbound() {
      return outbound;
   }
   public void setOutbound(int outbound) {
      this.outbound = outbound;
   }
   public long getOutboundTp() {
      return outboundTp;
   }
   public void setOutboundTp(long outboundTp) {
      this.outboundTp = outboundTp;
   }
   public Calendar getStartCollect() {
      return startCollect;
   }
   public void setStartCollect(Calendar startCollect) {
      this.startCollect = startCollect;
   }
}
