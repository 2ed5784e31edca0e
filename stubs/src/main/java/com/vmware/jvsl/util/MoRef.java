/* Stand-in for the helper library's managed object reference builder: a reference whose type may
 * be given as the binding class of the managed object. getVmodlTypeName gives the wire (wsdl) type
 * name of a binding class (T, the managed object type), by the remote-call runtime's naming rule (hms.Group -> "HmsGroup",
 * hms.ServiceInstance -> "HmsServiceInstance", vim.Folder -> "Folder"). */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.impl.BindingClasses;

public class MoRef<T> extends ManagedObjectReference {

   private static final long serialVersionUID = 1L;

   public MoRef(Class<T> type, String value) {
      super(getVmodlTypeName(type), value);
   }

   public MoRef(Class<T> type, String value, String serverGuid) {
      super(getVmodlTypeName(type), value, serverGuid);
   }

   public MoRef(String type, String value) {
      super(type, value);
   }

   public MoRef(String type, String value, String serverGuid) {
      super(type, value, serverGuid);
   }

   public static String getVmodlTypeName(Class<?> type) {
      return BindingClasses.wsdlNameOf(type);
   }
}
