/* Stand-in for the replication server's generated API (hms): NetworkStats, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import java.util.Calendar;

public class NetworkStats {
   public Calendar collectionStartTime;
   public int errors;
   public long inbound;
   public long inboundTp;
   public int outbound;
   public long outboundTp;
   public Calendar startCollect;

   public NetworkStats() {
   }

   public NetworkStats(long inbound, long inboundTp, int outbound, long outboundTp, int errors, Calendar startCollect) {
      this.inbound = inbound;
      this.inboundTp = inboundTp;
      this.outbound = outbound;
      this.outboundTp = outboundTp;
      this.errors = errors;
      this.startCollect = startCollect;
   }

   public Calendar getCollectionStartTime() {
      return collectionStartTime;
   }
   public void setCollectionStartTime(Calendar collectionStartTime) {
      this.collectionStartTime = collectionStartTime;
   }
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
