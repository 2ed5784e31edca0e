/*
 * Stores support bundle records produced by HBR servers and looks one up by the MoID of the HBR
 * that hosts it.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.diagnostics.SupportBundleInfoHbrEntity;
import com.vmware.jvsl.persistence.Repository;

public interface SupportBundleInfoHbrRepository extends Repository<SupportBundleInfoHbrEntity> {

   /**
    * Finds the bundle for the given hosting hbr.
    * @return A bundle retrieved from hbr(id) if any. Otherwise NULL.
    */
   public SupportBundleInfoHbrEntity findHbrBundle(String hbrMoId);
}
