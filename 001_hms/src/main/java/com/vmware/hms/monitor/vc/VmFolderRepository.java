/*
 * Holds the latest known name and parent of each monitored folder or datacenter, keyed by managed
 * object value, and rebuilds folder paths from those parent links. All map access goes through
 * synchronized methods, and each update replaces the whole entry with a new immutable VmFolder.
 */
package com.vmware.hms.monitor.vc;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class VmFolderRepository {

   public final class VmFolder {
      private final ManagedObjectReference folderRef;
      private final String name;
      private final ManagedObjectReference parent;

      public VmFolder(ManagedObjectReference folderRef, String name, ManagedObjectReference parent) {
         // The reference is copied into a new MoRef here and again in getFolderRef, so callers
         // cannot change the stored reference; the parent is kept as passed.
         this.folderRef = new MoRef(folderRef.getType(), folderRef.getValue(), folderRef.getServerGuid());
         this.name = name;
         this.parent = parent;
      }

      public ManagedObjectReference getFolderRef() {
         return new MoRef(folderRef.getType(), folderRef.getValue(), folderRef.getServerGuid());
      }

      public String getName() {
         return name;
      }

      public ManagedObjectReference getParent() {
         return parent;
      }

      /**
       * Walks parent links through the enclosing repository, since VmFolder is an inner class, and
       * prefixes each name until it reaches a Datacenter entry or a parent that is unset or not in
       * the repository, returning the path built so far. For example, Prod under vm under
       * DC1 gives vm/Prod, then DC1/vm/Prod, where the walk stops.
       */
      public String getFolderPath() {
         VmFolder vmFolder = this;
         String path = getName();

         do {
            ManagedObjectReference parentFolderMo = vmFolder.getParent();
            if (parentFolderMo == null) {
               break;
            }
            vmFolder = getVmFolder(parentFolderMo.getValue());
            if (vmFolder == null) {
               break;
            }
            path = vmFolder.getName() + "/" + path;
         } while (!MoRef.getVmodlTypeName(Datacenter.class).equals(vmFolder.getFolderRef().getType()));

         return path;
      }

      @Override
      public String toString() {
         return "VmFolder{" +
                "folderRef=" + folderRef +
                ", name='" + name + '\'' +
                ", parent=" + parent +
                '}';
      }
   }

   /**
    * Keyed by the value alone, not by type or server GUID, so folders and datacenters share one
    * key space.
    */
   private Map<String, VmFolder> folderMap = new HashMap<>();

   /**
    * A blank name or null parent in an update keeps the stored value, so old (A, p1) updated with
    * (null, p2) becomes (A, p2); a new entry takes the arguments as given, nulls included.
    */
   public synchronized void updateFolder(ManagedObjectReference folderRef, String name, ManagedObjectReference parent) {
      VmFolder oldFolder = folderMap.get(folderRef.getValue());
      if (oldFolder == null) {
         folderMap.put(folderRef.getValue(), new VmFolder(folderRef, name, parent));
      } else {
         // use value from update object or fallback to the old one
         folderMap.put(folderRef.getValue(), new VmFolder(
            folderRef,
            (StringUtils.isBlank(name) ? oldFolder.getName() : name),
            (parent == null ? oldFolder.getParent() : parent)));
      }
   }

   public synchronized void removeFolder(ManagedObjectReference folderRef) {
      folderMap.remove(folderRef.getValue());
   }

   public synchronized VmFolder getVmFolder(String folderMoId) {
      return folderMap.get(folderMoId);
   }
}
