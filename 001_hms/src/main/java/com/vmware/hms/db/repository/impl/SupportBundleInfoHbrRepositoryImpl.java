/*
 * Stores support bundle records and finds one by the key of its bundle info. The three
 * constructors taking a type pass the caller's class, database service, manager or transaction
 * straight to EntityAdapter. findHbrBundle reads every row through list() and matches in memory,
 * not in a query.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.repository.SupportBundleInfoHbrRepository;
import com.vmware.hms.diagnostics.SupportBundleInfoHbrEntity;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;
import com.vmware.vim.binding.hms.DiagnosticsManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

public class SupportBundleInfoHbrRepositoryImpl extends
                     EntityAdapter<SupportBundleInfoHbrEntity> implements
                                                      SupportBundleInfoHbrRepository {
   public SupportBundleInfoHbrRepositoryImpl(Class<SupportBundleInfoHbrEntity> type, DatabaseService dbService) {
      super(type, dbService);
   }

   public SupportBundleInfoHbrRepositoryImpl(Class<SupportBundleInfoHbrEntity> type, EntityManager manager, EntityTransaction transaction) {
      super(type, manager, transaction);
   }

   public SupportBundleInfoHbrRepositoryImpl(Class<SupportBundleInfoHbrEntity> type, EntityManager manager) {
      super(type, manager);
   }

   public SupportBundleInfoHbrRepositoryImpl() {
      super(SupportBundleInfoHbrEntity.class);
   }

   /**
    * Scans all rows in list() order and returns the first whose bundle info key equals
    * hbrBundleKey, or null when none does.
    */
   @Override
   public SupportBundleInfoHbrEntity findHbrBundle(String hbrBundleKey) {
      List<SupportBundleInfoHbrEntity> list = list();
      for(SupportBundleInfoHbrEntity entity : list) {
         DiagnosticsManager.HbrSupportBundleInfo hbrSupportBundleInfo = entity.getHbrSupportBundleInfo();
         // Entities whose info is null are passed over, not compared.
         if (hbrSupportBundleInfo.info != null && hbrSupportBundleInfo.info.key.equals(hbrBundleKey)) {
            return entity;
         }
      }
      return null;
   }
}
