/* Stand-in for the data service API's qualified name implementation: namespace and local name. */
package com.vmware.vim.binding.impl.dataservice;

import com.vmware.vim.binding.dataservice.QName;

public class QNameImpl extends QName {
   private String namespace;
   private String name;

   public QNameImpl() {
   }

   public QNameImpl(String namespace, String name) {
      this.namespace = namespace;
      this.name = name;
   }

   public String getNamespace() {
      return namespace;
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return "{" + namespace + "}" + name;
   }
}
