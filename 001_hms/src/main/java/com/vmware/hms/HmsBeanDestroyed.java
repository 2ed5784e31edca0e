/*
 * Runtime exception type with no added state, told apart only by its class.
 */
package com.vmware.hms;

public class HmsBeanDestroyed extends HmsRuntimeException {
   private static final long serialVersionUID = 5269698501923033976L;
}
