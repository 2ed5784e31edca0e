/* Stand-in for the API's type-name value built from a runtime type descriptor. */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlType;

public class TypeNameImpl extends TypeName {
   private static final long serialVersionUID = 1L;

   public TypeNameImpl() {
   }

   public TypeNameImpl(String name) {
      super(name);
   }

   public TypeNameImpl(VmodlType type) {
      super(type.getWsdlName());
   }
}
