/* Stand-in for the tagging API's category data object implementation: name, description,
 * cardinality and the object types its tags may be attached to. */
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;

public class CategoryInfoImpl extends CategoryInfo {
   private String name;
   private String description;
   private CategoryInfo.Cardinality cardinality;
   private QName[] associableEntityType;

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

   public CategoryInfo.Cardinality getCardinality() {
      return cardinality;
   }

   public void setCardinality(CategoryInfo.Cardinality cardinality) {
      this.cardinality = cardinality;
   }

   public QName[] getAssociableEntityType() {
      return associableEntityType;
   }

   public void setAssociableEntityType(QName[] associableEntityType) {
      this.associableEntityType = associableEntityType;
   }
}
