/* Stand-in for the telemetry client library: one uploaded resource, with its type, optional id,
 * attributes (name and primitive value) and relations to other resources. */
package com.vmware.ph.client.api.commondataformat.types;

import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;

import java.util.Arrays;

public class Resource implements CdfAble {
   private final String type;
   private final String id;
   private final KeyValue[] attributes;
   private final RelatedResource[] relations;

   public Resource(String type, String id, KeyValue[] attributes, RelatedResource[] relations) {
      this.type = type;
      this.id = id;
      this.attributes = attributes == null ? new KeyValue[0] : attributes.clone();
      this.relations = relations == null ? new RelatedResource[0] : relations.clone();
   }

   public String getType() {
      return type;
   }

   public String getId() {
      return id;
   }

   public KeyValue[] getAttributes() {
      return attributes.clone();
   }

   public RelatedResource[] getRelations() {
      return relations.clone();
   }

   /**
    * @return the value of the named attribute, or null when the resource has none by that name
    */
   public AnyPrimitive getAttribute(String key) {
      for (KeyValue kv : attributes) {
         if (kv.getKey().equals(key)) {
            return kv.getValue();
         }
      }
      return null;
   }

   @Override
   public String toString() {
      return "Resource[" + type + ", " + id + ", " + Arrays.toString(attributes) + ", "
            + Arrays.toString(relations) + "]";
   }

   /** One attribute of a resource. */
   public static class KeyValue {
      private final String key;
      private final AnyPrimitive value;

      public KeyValue(String key, AnyPrimitive value) {
         this.key = key;
         this.value = value;
      }

      public String getKey() {
         return key;
      }

      public AnyPrimitive getValue() {
         return value;
      }

      @Override
      public String toString() {
         return key + "=" + value;
      }
   }
}
