/* Stand-in host program (see HostStandIn): the inventory service's tagging API at PATH (registered in
 * the lookup service as the inventory service): the tag manager (categories, tags, which objects carry
 * which tags), the categories (info, tag creation) and the tags (info). All of it is kept in memory and
 * made by the calls; names are unique without regard to case (a category among all categories, a tag
 * within its category), else AlreadyExistsFault. Objects are named by URI (VmomiUtil) and must be
 * objects of the VC's inventory, else ManagedObjectNotFound (in the bulk calls: per object). Every call
 * must be signed with a valid token of the token service. */
package com.vmware.vim.standin;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.query.client.impl.ClientFactoryImpl;
import com.vmware.vim.query.core.util.VmomiUtil;
import com.vmware.vim.vmomi.server.Activation;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TaggingStandIn {
   private static final Logger log = LoggerFactory.getLogger(TaggingStandIn.class);

   static final String PATH = "/inventory/sdk";

   /** One tag: its category, its info and the objects (URIs) that carry it. */
   private static final class TagEntry {
      final ManagedObjectReference ref;
      final ManagedObjectReference category;
      final TagInfo info;
      final Set<URI> objects = new LinkedHashSet<>();

      TagEntry(ManagedObjectReference ref, ManagedObjectReference category, TagInfo info) {
         this.ref = ref;
         this.category = category;
         this.info = info;
      }
   }

   private final Sts sts;
   private final Inventory inventory;
   private final String vcUuid;
   private final Map<ManagedObjectReference, CategoryInfo> categories = new LinkedHashMap<>();
   private final Map<ManagedObjectReference, TagEntry> tags = new LinkedHashMap<>();
   private CallPipeline pipeline;
   private int nextId;

   /** vcUuid: the VC's instance uuid, the server guid an object URI may name. */
   TaggingStandIn(Sts sts, Inventory inventory, String vcUuid) {
      this.sts = sts;
      this.inventory = inventory;
      this.vcUuid = vcUuid;
   }

   void register(CallPipeline p) {
      pipeline = p;
      p.register(TagManager.class, ClientFactoryImpl.TAG_MANAGER_ID, new Manager());
      p.setGuard(this::guard);
   }

   private Exception guard(Activation a) {
      if (a.getRequest() != null && sts.verify(a.getRequest().getSamlToken()) != null) {
         return null;
      }
      NotAuthenticated fault = new NotAuthenticated();
      fault.setMessage("The call needs a valid token");
      return fault;
   }

   private static AlreadyExistsFault alreadyExists(String what) {
      AlreadyExistsFault fault = new AlreadyExistsFault();
      fault.setMessage(what + " exists");
      return fault;
   }

   private static ManagedObjectNotFound notFound(ManagedObjectReference ref, String what) {
      ManagedObjectNotFound fault = new ManagedObjectNotFound(ref);
      fault.setMessage("No " + what);
      return fault;
   }

   private TagEntry tag(ManagedObjectReference ref) {
      TagEntry t = ref == null ? null : tags.get(ref);
      if (t == null) {
         throw notFound(ref, "tag " + ref);
      }
      return t;
   }

   private List<TagEntry> tags(ManagedObjectReference[] refs) {
      List<TagEntry> result = new ArrayList<>();
      for (ManagedObjectReference ref : refs == null ? new ManagedObjectReference[0] : refs) {
         result.add(tag(ref));
      }
      return result;
   }

   /** The object's URI checked against the VC's inventory; null when it names an object there. */
   private ManagedObjectNotFound checkObject(URI object) {
      ManagedObjectReference ref = null;
      try {
         ref = object == null ? null : VmomiUtil.createMoRef(object.toString());
      } catch (IllegalArgumentException e) {
         // not an object URI: not found below
      }
      Inventory.Obj o = ref == null ? null : inventory.find(ref.getValue());
      if (o == null || !Inventory.isA(o.type, ref.getType())
            || (ref.getServerGuid() != null && !ref.getServerGuid().equalsIgnoreCase(vcUuid))) {
         return notFound(ref, "object " + object);
      }
      return null;
   }

   private void requireObject(URI object) {
      ManagedObjectNotFound fault = checkObject(object);
      if (fault != null) {
         throw fault;
      }
   }

   public final class Manager {
      public ManagedObjectReference createCategory(CategoryInfo info) {
         synchronized (TaggingStandIn.this) {
            for (CategoryInfo c : categories.values()) {
               if (c.getName().equalsIgnoreCase(info.getName())) {
                  throw alreadyExists("Category " + info.getName());
               }
            }
            ManagedObjectReference ref = new ManagedObjectReference(MoRef.getVmodlTypeName(Category.class),
                  "category-" + ++nextId);
            pipeline.register(Category.class, ref, new CategoryObject(ref, info));
            categories.put(ref, info);
            log.info("Category {} created as {}", info.getName(), ref.getValue());
            return ref;
         }
      }

      public ManagedObjectReference[] enumerateCategories() {
         synchronized (TaggingStandIn.this) {
            return categories.keySet().toArray(new ManagedObjectReference[0]);
         }
      }

      public ManagedObjectReference[] enumerateTags() {
         synchronized (TaggingStandIn.this) {
            return tags.keySet().toArray(new ManagedObjectReference[0]);
         }
      }

      public ManagedObjectReference[] queryTagsByCategory(ManagedObjectReference category) {
         synchronized (TaggingStandIn.this) {
            if (category == null || !categories.containsKey(category)) {
               throw notFound(category, "category " + category);
            }
            List<ManagedObjectReference> result = new ArrayList<>();
            for (TagEntry t : tags.values()) {
               if (t.category.equals(category)) {
                  result.add(t.ref);
               }
            }
            return result.toArray(new ManagedObjectReference[0]);
         }
      }

      public void attachTagsToObject(URI object, ManagedObjectReference[] tagRefs) {
         synchronized (TaggingStandIn.this) {
            List<TagEntry> list = tags(tagRefs);
            requireObject(object);
            for (TagEntry t : list) {
               t.objects.add(object);
            }
         }
      }

      public void detachTagsFromObject(URI object, ManagedObjectReference[] tagRefs) {
         synchronized (TaggingStandIn.this) {
            List<TagEntry> list = tags(tagRefs);
            requireObject(object);
            for (TagEntry t : list) {
               t.objects.remove(object);
            }
         }
      }

      public ManagedObjectReference[] queryAttachedTags(URI object) {
         synchronized (TaggingStandIn.this) {
            requireObject(object);
            List<ManagedObjectReference> result = new ArrayList<>();
            for (TagEntry t : tags.values()) {
               if (t.objects.contains(object)) {
                  result.add(t.ref);
               }
            }
            return result.toArray(new ManagedObjectReference[0]);
         }
      }

      public URI[] queryAttachedObjects(ManagedObjectReference tagRef) {
         synchronized (TaggingStandIn.this) {
            return tag(tagRef).objects.toArray(new URI[0]);
         }
      }

      public TagManager.AttachTagsResult[] bulkAttachTags(URI[] objects, ManagedObjectReference[] tagRefs) {
         synchronized (TaggingStandIn.this) {
            List<TagEntry> list = tags(tagRefs);
            URI[] given = objects == null ? new URI[0] : objects;
            TagManager.AttachTagsResult[] result = new TagManager.AttachTagsResult[given.length];
            for (int i = 0; i < given.length; i++) {
               result[i] = new TagManager.AttachTagsResult();
               result[i].setObjectId(given[i]);
               result[i].setError(checkObject(given[i]));
               if (result[i].getError() == null) {
                  for (TagEntry t : list) {
                     t.objects.add(given[i]);
                  }
               }
            }
            return result;
         }
      }

      public TagManager.DetachTagsResult[] bulkDetachTags(URI[] objects, ManagedObjectReference[] tagRefs) {
         synchronized (TaggingStandIn.this) {
            List<TagEntry> list = tags(tagRefs);
            URI[] given = objects == null ? new URI[0] : objects;
            TagManager.DetachTagsResult[] result = new TagManager.DetachTagsResult[given.length];
            for (int i = 0; i < given.length; i++) {
               result[i] = new TagManager.DetachTagsResult();
               result[i].setObjectId(given[i]);
               result[i].setError(checkObject(given[i]));
               if (result[i].getError() == null) {
                  for (TagEntry t : list) {
                     t.objects.remove(given[i]);
                  }
               }
            }
            return result;
         }
      }
   }

   public final class CategoryObject {
      private final ManagedObjectReference ref;
      private final CategoryInfo info;

      CategoryObject(ManagedObjectReference ref, CategoryInfo info) {
         this.ref = ref;
         this.info = info;
      }

      public CategoryInfo getInfo() {
         return info;
      }

      public ManagedObjectReference createTag(TagInfo tagInfo) {
         synchronized (TaggingStandIn.this) {
            for (TagEntry t : tags.values()) {
               if (t.category.equals(ref) && t.info.getName().equalsIgnoreCase(tagInfo.getName())) {
                  throw alreadyExists("Tag " + tagInfo.getName());
               }
            }
            ManagedObjectReference tagRef = pipeline.register(Tag.class, "tag-" + ++nextId, new TagObject(tagInfo));
            tags.put(tagRef, new TagEntry(tagRef, ref, tagInfo));
            log.info("Tag {} created as {} in {}", tagInfo.getName(), tagRef.getValue(), info.getName());
            return tagRef;
         }
      }
   }

   public static final class TagObject {
      private final TagInfo info;

      TagObject(TagInfo info) {
         this.info = info;
      }

      public TagInfo getInfo() {
         return info;
      }
   }
}
