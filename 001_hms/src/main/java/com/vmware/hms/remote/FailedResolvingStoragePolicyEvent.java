/*
 * HmsEvent keyed failedResolvingStoragePolicyEvent for a storage policy that could not be
 * resolved, carrying two data pairs in fixed order: profileId first, then datastoreMoId.
 */
package com.vmware.hms.remote;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsEventDataPair;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

/**
 * Event on failing to resolve a storage policy
 */
public class FailedResolvingStoragePolicyEvent extends HmsEvent {

   private static final long serialVersionUID = 1L;

   public FailedResolvingStoragePolicyEvent(String profileId, String datastoreMoId) {
      super("failedResolvingStoragePolicyEvent");
      setData(new ExtendedEvent.Pair[] { new HmsEventDataPair("profileId", profileId), new HmsEventDataPair("datastoreMoId", datastoreMoId) });
   }
}
