/*
 * Stores HMS support bundle records, with list narrowed to a typed entity list, a lookup of the
 * oldest record and a deprecated bulk delete.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.diagnostics.SupportBundleInfoHmsEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.List;

public interface SupportBundleInfoHmsRepository extends Repository<SupportBundleInfoHmsEntity> {

   @Override
   public List<SupportBundleInfoHmsEntity> list();

   public SupportBundleInfoHmsEntity findOldest();

   @Deprecated
   public void deleteAll();
}
