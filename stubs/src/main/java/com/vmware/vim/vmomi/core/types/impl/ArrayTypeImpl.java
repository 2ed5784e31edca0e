/* Stand-in for the remote-call runtime's array type descriptor. */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;

public class ArrayTypeImpl extends VmodlTypeImpl implements VmodlArrayType {
   public ArrayTypeImpl(Class<?> typeClass, VmodlContext context) {
      super(typeClass, context);
   }

   @Override
   public VmodlType getComponentType() {
      return context.getVmodlTypeMap().getVmodlType(typeClass.getComponentType());
   }
}
