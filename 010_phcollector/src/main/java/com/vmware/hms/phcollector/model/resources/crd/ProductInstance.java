/*
 * Persistent record of one product deployment, stored as entity crd_product_instance, with an id,
 * product name, version and build. Code outside this package can only obtain instances through the
 * two static factories, which fix the name to one of two constants.
 */
package com.vmware.hms.phcollector.model.resources.crd;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * represents an instance of a product, e.g. vCenter, HMS
 */
@Entity(name = "crd_product_instance")
public class ProductInstance {
   private static final String PRODUCT_NAME_VR = "vSphere Replication";
   private static final String PRODUCT_NAME_VC = "vCenter Server";

   @Id
   @Column(name = "id")
   private String id;
   @Column(name = "name")
   private String name;
   @Column(name = "version")
   private String version;
   @Column(name = "build")
   private String build;

   ProductInstance(String id, String name, String version, String build) {
      this.id = id;
      this.name = name;
      this.version = version;
      this.build = build;
   }

   public static ProductInstance createHmsProductInstance(String id, String version, String build) {
      return new ProductInstance(id, PRODUCT_NAME_VR, version, build);
   }

   public static ProductInstance createVcProductInstance(String id, String version, String build) {
      return new ProductInstance(id, PRODUCT_NAME_VC, version, build);
   }


}
