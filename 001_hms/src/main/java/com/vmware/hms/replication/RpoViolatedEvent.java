/*
 * Builds the rpoViolatedEvent, which carries the current RPO violation as a single key-value data
 * pair.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsEvent;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

public class RpoViolatedEvent extends HmsEvent {
   private static final long serialVersionUID = 1L;

   public RpoViolatedEvent(int rpoViolation) {
      super("rpoViolatedEvent");
      final ExtendedEvent.Pair currentRpoViolationEventTag = new ExtendedEvent.Pair();
      currentRpoViolationEventTag.setKey("currentRpoViolation");
      // The integer is stored as decimal text because pair values are strings; for example, 15
      // becomes "15".
      currentRpoViolationEventTag.setValue(Integer.toString(rpoViolation));

      setData(new ExtendedEvent.Pair[] { currentRpoViolationEventTag });
   }
}
