/*
 * Tests how FaultFactory turns failures into API faults: wrapper exceptions are unwrapped down to
 * an existing fault, and known failure types map to matching faults.
 */
package com.vmware.hms.fault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.vim.fault.DatabaseError;
import com.vmware.vim.binding.vim.fault.InvalidState;

import java.util.concurrent.ExecutionException;

import javax.persistence.PersistenceException;

import org.junit.jupiter.api.Test;

/** Failures reach API callers as API faults: wrappers are peeled off, everything else is packed. */
class FaultFactoryTest {

   @Test
   void wrappersArePeeledDownToTheFault() {
      InvalidState fault = new InvalidState();

      // Two wrapper layers, ExecutionException and ExceptionAdapter, are removed, and the same
      // fault instance comes back, not a copy.
      Exception result = FaultFactory.unpackFault(new ExecutionException(new ExceptionAdapter(fault)));

      assertSame(fault, result);
   }

   @Test
   void illegalStateBecomesInvalidStateWithItsMessage() {
      // The ExecutionException is removed first; the IllegalStateException inside then becomes
      // InvalidState with "busy" as its message.
      Exception result = FaultFactory.unpackFault(new ExecutionException(new IllegalStateException("busy")));

      assertTrue(result instanceof InvalidState);
      assertEquals("busy", result.getMessage());
   }

   @Test
   void databaseFailureBecomesDatabaseError() {
      // An unwrapped PersistenceException is mapped to DatabaseError.
      assertTrue(FaultFactory.unpackFault(new PersistenceException("down")) instanceof DatabaseError);
   }

   @Test
   void otherFailuresArePackedWithTheirMessage() {
      // The same IOException gives HmsMethodFault with "disk" as its message from unpackFault, and
      // HmsRuntimeFault from unpackRuntimeFault, whose message is not checked.
      Exception checked = FaultFactory.unpackFault(new java.io.IOException("disk"));
      Exception runtime = FaultFactory.unpackRuntimeFault(new java.io.IOException("disk"));

      assertTrue(checked instanceof HmsMethodFault);
      assertEquals("disk", checked.getMessage());
      assertTrue(runtime instanceof HmsRuntimeFault);
   }
}
