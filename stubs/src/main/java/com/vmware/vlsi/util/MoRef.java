/* Stand-in for the helper library's reference builder: a reference to the object with the given
 * id whose type is the wsdl name of the given binding interface. */
package com.vmware.vlsi.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class MoRef extends ManagedObjectReference {
   private static final long serialVersionUID = 1L;

   public MoRef() {
   }

   public MoRef(Class<?> type, String value) {
      super(VmodlTypeMap.Factory.getTypeMap().getVmodlType(type).getWsdlName(), value);
   }

   public MoRef(String type, String value) {
      super(type, value);
   }
}
