/*
 * Persistent record of one support bundle's metadata: key, creation time, size and md5, with the
 * key as primary key. It is built from a SupportBundleInfo binding object and can turn back into
 * one.
 */
package com.vmware.hms.diagnostics;

import com.vmware.hms.db.entities.BaseEntity;
import com.vmware.vim.binding.hms.DiagnosticsManager.SupportBundleInfo;

import java.util.Calendar;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Base entity for HMS/HBR support bundles. Contains common meta-data, such as
 * UUID/id of the bundle, created time, size, etc
 */
@Entity
public class SupportBundleInfoEntity extends BaseEntity {

   @Id
   final String key_;

   final String md5;

   final long size_;

   final Calendar timeCreated;

   public SupportBundleInfoEntity(final SupportBundleInfo info) {
      this(info.key, info.timeCreated, info.size, info.md5);
   }

   public SupportBundleInfoEntity(final String key, final Calendar timeCreated, final long size,
                                  final String md5) {
      this.key_ = key;
      this.timeCreated = timeCreated;
      this.size_ = size;
      this.md5 = md5;
   }

   /**
    * JPA needs a no-argument constructor; this one sets key, time and md5 to null and size to -1.
    */
   @SuppressWarnings("unused")
   private SupportBundleInfoEntity() {
      this(null, null, -1l, null);
   }

   /**
    * Builds a new SupportBundleInfo from the stored fields on each call.
    */
   public SupportBundleInfo getSupportBundleInfo() {
      return new SupportBundleInfo(this.key_, timeCreated, size_, md5);
   }
}
