package com.vmware.hms.util;

/**
 * Exception / fault translator.
 *
 */
public interface VcFaultTranslator {

   /**
    * @param fault - fault to be translated
    * @return translated fault
    */
   public Exception translateFault(Throwable fault);

}
