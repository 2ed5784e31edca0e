/* Stand-in for the tagging API's tag data object. */
package com.vmware.vim.binding.dataservice.tagging;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;

@JsonDeserialize(as = TagInfoImpl.class)
public abstract class TagInfo {
   public abstract String getName();

   public abstract String getDescription();
}
