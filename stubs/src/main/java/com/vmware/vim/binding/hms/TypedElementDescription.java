/* Stand-in for the replication server's generated API (hms): TypedElementDescription, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.TypeName;

/**
 * Holds a key, label, summary and TypeName; the four-argument constructor takes label first and
 * key third.
 */
public class TypedElementDescription {
   public String key;
   public String label;
   public String summary;
   public TypeName typeName;

   public TypedElementDescription() {
   }

   public TypedElementDescription(String label, String summary, String key, TypeName typeName) {
      this.label = label;
      this.summary = summary;
      this.key = key;
      this.typeName = typeName;
   }

   public String getKey() {
      return key;
   }
   public void setKey(String key) {
      this.key = key;
   }
   public String getLabel() {
      return label;
   }
   public void setLabel(String label) {
      this.label = label;
   }
   public String getSummary() {
      return summary;
   }
   public void setSummary(String summary) {
      this.summary = summary;
   }
   public TypeName getTypeName() {
      return typeName;
   }
   public void setTypeName(TypeName typeName) {
      this.typeName = typeName;
   }
}
