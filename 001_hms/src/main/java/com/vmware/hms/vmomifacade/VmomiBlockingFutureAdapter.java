/*
 * Lets a VMOMI asynchronous call complete a FutureHandler of a different result type. Each set or
 * setException that reaches this BlockingFuture is forwarded to the wrapped handler after
 * conversion. Subclasses must supply the value conversion and may override the exception
 * conversion.
 */
package com.vmware.hms.vmomifacade;

import com.vmware.jvsl.util.FutureHandler;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

/**
 * VMOMI blocking future adapter.
 *
 * @param <VT> VMOMI future set type
 * @param <IT> internal type future set type
 */
public abstract class VmomiBlockingFutureAdapter<VT, IT> extends BlockingFuture<VT> {

   /**
    * The handler that receives every converted outcome; it is never replaced after construction.
    */
   private final FutureHandler<IT> futureHandler;

   public VmomiBlockingFutureAdapter(final FutureHandler<IT> hmsFuture) {
      this.futureHandler = hmsFuture;
   }

   /**
    * Sets the result.
    *
    * @param ret is the result of the future
    */
   @Override
   public void set(final VT ret) {
      // Whatever the conversion returns, null included, is what the handler sees.
      this.futureHandler.set(convertVmomiTypeToInternalType(ret));
   }

   @Override
   public void set() {
      // The no-argument completion is forwarded without any conversion.
      this.futureHandler.set();
   }

   /**
    * Sets the exception, converted to the internal type.
    */
   @Override
   public void setException(final Exception e) {
      this.futureHandler.setException(convertException(e));
   }

   /**
    * VMOMI-to-internal type conversion.
    *
    * @param object VMOMI type object to convert
    * @return internal-type converted object
    */
   protected abstract IT convertVmomiTypeToInternalType(final VT object);


   /**
    * VMOMI-to-internal type of the exception conversion.
    *
    * @param vmomiException VMOMI type of exception object to convert
    * @return internal-type converted exception object
    */
   protected Exception convertException(final Exception vmomiException) {
      // The default passes faults through unchanged; RemoteEventLogServiceFactoryImpl's
      // FutureAdapter overrides it to map ObsoleteSequenceFault.
      return vmomiException;
   }

}
