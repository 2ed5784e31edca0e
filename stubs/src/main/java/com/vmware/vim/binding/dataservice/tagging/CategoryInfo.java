/* Stand-in for the tagging API's category data object. */
package com.vmware.vim.binding.dataservice.tagging;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;

@JsonDeserialize(as = CategoryInfoImpl.class)
public abstract class CategoryInfo {
   /** How many tags of the category one object may carry. */
   public enum Cardinality {
      single, multiple
   }

   public abstract String getName();

   public abstract String getDescription();

   public abstract Cardinality getCardinality();

   public abstract QName[] getAssociableEntityType();
}
