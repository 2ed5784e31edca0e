/* Stand-in for the tagging API's tag manager managed object: categories, tags and which objects (by
 * URI) carry which tags. */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;

public interface TagManager extends ManagedObject {

   /** Outcome of attaching tags to one object; error is null on success. */
   class AttachTagsResult {
      public URI objectId;
      public Exception error;

      public URI getObjectId() {
         return objectId;
      }

      public void setObjectId(URI objectId) {
         this.objectId = objectId;
      }

      public Exception getError() {
         return error;
      }

      public void setError(Exception error) {
         this.error = error;
      }
   }

   /** Outcome of detaching tags from one object; error is null on success. */
   class DetachTagsResult {
      public URI objectId;
      public Exception error;

      public URI getObjectId() {
         return objectId;
      }

      public void setObjectId(URI objectId) {
         this.objectId = objectId;
      }

      public Exception getError() {
         return error;
      }

      public void setError(Exception error) {
         this.error = error;
      }
   }

   ManagedObjectReference createCategory(CategoryInfo info) throws AlreadyExistsFault;

   ManagedObjectReference[] enumerateCategories();

   ManagedObjectReference[] enumerateTags();

   ManagedObjectReference[] queryTagsByCategory(ManagedObjectReference category);

   void attachTagsToObject(URI object, ManagedObjectReference[] tags);

   void attachTagsToObject(URI object, ManagedObjectReference[] tags, Future<Void> future);

   void detachTagsFromObject(URI object, ManagedObjectReference[] tags);

   ManagedObjectReference[] queryAttachedTags(URI object);

   URI[] queryAttachedObjects(ManagedObjectReference tag);

   void queryAttachedObjects(ManagedObjectReference tag, Future<URI[]> future);

   AttachTagsResult[] bulkAttachTags(URI[] objects, ManagedObjectReference[] tags);

   DetachTagsResult[] bulkDetachTags(URI[] objects, ManagedObjectReference[] tags);
}
