/* Stand-in for the tagging API's tag data object implementation: name and description. */
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.TagInfo;

public class TagInfoImpl extends TagInfo {
   private String name;
   private String description;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }
}
