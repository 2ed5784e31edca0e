/*
 * Copies an HBR replica GroupStats into an HMS GroupStats field by field. This includes four
 * NetworkStats blocks, lwd, lwdInProgress, nfc and nfcInProgress, each rebuilt from the matching
 * nested source object. The array overload maps each index through the single conversion. There
 * are no null checks, so a null input, null nested block or null array element throws
 * NullPointerException.
 */
package com.vmware.hms.vmomifacade.converters.hbr;

import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.NetworkStats;

public class HbrGroupStatsToHmsGroupStatsConverter {

   /**
    * The parameter uses the fully qualified HBR type because the simple name GroupStats is taken
    * by the imported HMS type.
    */
   public static GroupStats convert(com.vmware.vim.binding.hbr.replica.GroupStats hbrGroupStats) {
      GroupStats groupStats = new GroupStats();
      groupStats.groupErrorCount = hbrGroupStats.groupErrorCount;
      groupStats.imagesCreatedCount = hbrGroupStats.imagesCreatedCount;
      groupStats.instancesAbortedCount = hbrGroupStats.instancesAbortedCount;
      groupStats.instancesCompletedCount = hbrGroupStats.instancesCompletedCount;
      // The only scalar copied under a different name: the source startCounterCollect becomes
      // collectionStartTime.
      groupStats.collectionStartTime = hbrGroupStats.startCounterCollect;

      // Arguments are positional in the order inbound, inboundTp, outbound, outboundTp, errors,
      // startCollect, and all four blocks repeat this order, so a swap would silently misplace
      // values.
      NetworkStats lwd = new NetworkStats(
         hbrGroupStats.lwd.inbound,
         hbrGroupStats.lwd.inboundTp,
         hbrGroupStats.lwd.outbound,
         hbrGroupStats.lwd.outboundTp,
         hbrGroupStats.lwd.errors,
         hbrGroupStats.lwd.startCollect
      );

      NetworkStats lwdInProgress = new NetworkStats(
         hbrGroupStats.lwdInProgress.inbound,
         hbrGroupStats.lwdInProgress.inboundTp,
         hbrGroupStats.lwdInProgress.outbound,
         hbrGroupStats.lwdInProgress.outboundTp,
         hbrGroupStats.lwdInProgress.errors,
         hbrGroupStats.lwdInProgress.startCollect
      );

      // The two blocks are attached only after both are built, so a null nested source throws
      // before any partly filled result is returned.
      groupStats.lwd = lwd;
      groupStats.lwdInProgress = lwdInProgress;


      NetworkStats nfc = new NetworkStats(
         hbrGroupStats.nfc.inbound,
         hbrGroupStats.nfc.inboundTp,
         hbrGroupStats.nfc.outbound,
         hbrGroupStats.nfc.outboundTp,
         hbrGroupStats.nfc.errors,
         hbrGroupStats.nfc.startCollect
      );

      NetworkStats nfcInProgress = new NetworkStats(
         hbrGroupStats.nfcInProgress.inbound,
         hbrGroupStats.nfcInProgress.inboundTp,
         hbrGroupStats.nfcInProgress.outbound,
         hbrGroupStats.nfcInProgress.outboundTp,
         hbrGroupStats.nfcInProgress.errors,
         hbrGroupStats.nfcInProgress.startCollect
      );

      groupStats.nfc = nfc;
      groupStats.nfcInProgress = nfcInProgress;

      // Copied last, unchanged; with the four blocks above, this completes every field this
      // conversion sets.
      groupStats.numDisksConfigured = hbrGroupStats.numDisksConfigured;

      return groupStats;
   }

   public static GroupStats[] convert(com.vmware.vim.binding.hbr.replica.GroupStats[] hbrGroupStats) {
      // The result has the same length as the input and result[i] comes from source i; an empty
      // array gives an empty array.
      GroupStats[] result = new GroupStats[hbrGroupStats.length];
      for (int i = 0; i < hbrGroupStats.length; i++) {
         com.vmware.vim.binding.hbr.replica.GroupStats stat = hbrGroupStats[i];
         result[i] = convert(stat);
      }
      return result;
   }
}
