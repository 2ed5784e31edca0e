/*
 * Turns stored disk image records into DiskImage values for the vmodl layer, one per record and in
 * list order. The public list method loops over the private single-record method, which splits
 * each record's stored path name into a directory part and a file name through PathHelper and pins
 * both to the record's datastore moid.
 */
package com.vmware.hms.vmomifacade.converters.hms.image;

import com.vmware.hms.db.entities.DiskImageEntity;
import com.vmware.hms.util.PathHelper;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.DiskImage;
import com.vmware.vim.binding.vim.Datastore;

import java.util.ArrayList;
import java.util.List;

public class DiskImageEntityToVmodlConverter {
   public static DiskImage[] toVmodl(List<DiskImageEntity> diskImageEntities) {
      // A null list gives null, while an empty list gives a zero-length array.
      if (diskImageEntities == null) {
         return null;
      }
      List<DiskImage> vmodlDiskImages = new ArrayList<>(diskImageEntities.size());
      for (DiskImageEntity diskImageEntity : diskImageEntities) {
         DiskImage diskImage = toVmodl(diskImageEntity);
         vmodlDiskImages.add(diskImage);
      }
      return vmodlDiskImages.toArray(new DiskImage[0]);
   }

   private static DiskImage toVmodl(DiskImageEntity diskImageEntity) {
      // The same stored path name feeds both the path and the file-name parts of the
      // DatastorePath.
      DatastorePath datastorePath = new DatastorePath(
         new MoRef(Datastore.class, diskImageEntity.getDatastoreMoid()),
         PathHelper.getPath(diskImageEntity.getIdentSpecPathName()),
         PathHelper.getFileName(diskImageEntity.getIdentSpecPathName()));
      DiskImage diskImage = new DiskImage(
         diskImageEntity.getIdentSpecId(),
         datastorePath,
         diskImageEntity.getStorageProfileId(),
         diskImageEntity.getDeviceKey()
      );
      return diskImage;
   }
}
