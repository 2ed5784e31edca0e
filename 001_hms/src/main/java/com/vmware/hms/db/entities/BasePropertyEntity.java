/*
 * Name and type name shared by the stored properties of a fault (plain values in PropertyEntity,
 * fault values in FaultPropertyEntity). Each subclass has its own table with these two columns.
 */
package com.vmware.hms.db.entities;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class BasePropertyEntity {

   @Column(nullable = false)
   private String name;

   private String type;

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
   }
}
