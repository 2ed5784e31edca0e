/* Stand-in for the data service API's qualified name data object (namespace and local name). */
package com.vmware.vim.binding.dataservice;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vim.binding.impl.dataservice.QNameImpl;

@JsonDeserialize(as = QNameImpl.class)
public abstract class QName {
   public abstract String getNamespace();

   public abstract String getName();
}
