/*
 * Fetches the active image details of Hbr replication groups through an Hbr server's
 * PropertyCollector and converts them into GroupImageEntity objects. The two factory overrides
 * create tasks extending GetHbrDataWithPC, whose final doGetHbrData fixes the order of steps:
 * getMoRefs picks the objects, createFilterSpec builds the query, doGetPCData runs it, and
 * processPCData turns the returned ObjectContent into the value of the result future.
 * GetHbrImageProperties reads one known image. GetHbrGroupsActiveImages follows each group to its
 * activeImage in a single query and then joins groups to images by reference. Incomplete data is
 * logged and that object is left out of the result.
 */
package com.vmware.hms.remote.hbr;

import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.impl.hbr.HbrConnectionContext;
import com.vmware.hms.util.pcm.PCUtils;
import com.vmware.hms.util.pcm.PCUtils.PCDataProcessor;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.GroupImage;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.VirtualMachineImage;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
/**
 * Synchronizer of active image details for Hbr objects. Retrieve data using PropertyCollector API.
 *
 */
public class PCBasedHbrGroupImageSynchronizer extends HbrGroupImageSynchronizer {

   public PCBasedHbrGroupImageSynchronizer() {
   }

   /**
    * Creates a fresh future inside the task, so the result is reached only through the returned
    * task. groupEntity is carried along only to be handed to the converter.
    */
   @Override
   protected GetHbrData<GroupImageEntity> createRetrieveHbrGroupActiveImageTask(
      UUID hbrUuid,
      ManagedObjectReference hbrImageRef,
      SecondaryGroupEntity groupEntity) {
      return new GetHbrImageProperties(
         hbrUuid,
         new CompletableFuture<GroupImageEntity> (),
         hbrImageRef,
         groupEntity);
   }

   /**
    * Unlike the single-image factory, the caller supplies the future. A null groupMoId makes the
    * task cover every group loaded for the Hbr.
    */
   @Override
   protected GetHbrData<Map<String, GroupImageEntity>> createRetrieveHbrGroupsActiveImagesTask(
      UUID hbrUuid,
      String groupMoId,
      CompletableFuture<Map<String, GroupImageEntity>> resultFuture) {
      return new GetHbrGroupsActiveImages(
         hbrUuid,
         resultFuture,
         groupMoId);
   }

   /**
    * Resolves the type name through the global VmodlTypeMap. Validate.notNull throws
    * NullPointerException with the given message when the name is unknown, so a bad type string
    * fails here rather than inside the query.
    */
   private static TypeName stringToType(String objType) {
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      VmodlType vt = Validate.notNull(typeMap.getVmodlType(objType), "vmodl type for " + objType + " is null");
      return new TypeNameImpl(vt);
   }

   private static PropertyCollector.FilterSpec createImagePropsFilterSpec(
      ManagedObjectReference hbrImageRef) {
      // These paths must match the keys read in processImageResult and passed to the converter in
      // both processPCData methods. The same list appears again in createGroupToImageFilterSpec,
      // and the two copies must stay in step.
      String[] imageProperties = new String[] {
         "timestamp",
         "testBubble",
         "snapshotPITImages",
         "instanceId",
         "virtualMachines"
      };
      TypeName imageType = stringToType(MoRef.getVmodlTypeName(GroupImage.class));

      PropertySpec imagePropSpec = new PropertySpec();
      imagePropSpec.setType(imageType);
      imagePropSpec.setPathSet(imageProperties);
      // setAll(false) limits the result to the listed paths instead of returning every property of
      // the image.
      imagePropSpec.setAll(false);

      ObjectSpec os = new ObjectSpec();
      os.setObj(hbrImageRef);
      // skip set to false means the image object itself is reported, not only objects reached from
      // it.
      os.setSkip(false);

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.setPropSet(new PropertySpec[] {imagePropSpec});
      filterSpec.setObjectSet(new ObjectSpec[] {os});

      // Report missing objects in the results.
      filterSpec.setReportMissingObjectsInResults(true);

      return filterSpec;
   }
   /**
    * Builds one filter that returns each listed group's activeImage reference and, through a
    * traversal, the listed properties of the image that reference points to. This lets groups and
    * their images come back in one retrieval.
    */
   private static FilterSpec createGroupToImageFilterSpec(List<ManagedObjectReference> hbrGroupRefs) {
      // Validate.notEmpty throws on a null or empty list. doGetHbrData already completes with the
      // default result before getting here in that case.
      Validate.notEmpty(hbrGroupRefs, "hbrGroupRefs is empty.");

      String[] groupProperties = new String[] {"activeImage"};
      String[] imageProperties = new String[] {
         "timestamp",
         "testBubble",
         "snapshotPITImages",
         "instanceId",
         "virtualMachines"
      };

      TypeName groupType = stringToType(MoRef.getVmodlTypeName(ReplicationGroup.class));
      TypeName imageType = stringToType(MoRef.getVmodlTypeName(GroupImage.class));

      PropertySpec groupPropSpec = new PropertySpec();
      groupPropSpec.setType(groupType);
      groupPropSpec.setPathSet(groupProperties);
      groupPropSpec.setAll(false);

      PropertySpec imagePropSpec = new PropertySpec();
      imagePropSpec.setType(imageType);
      imagePropSpec.setPathSet(imageProperties);
      imagePropSpec.setAll(false);

      String imageTraversalName = "imageTraversalSpec";
      String imageTraversalPath = "activeImage";

      /*
       * Traversal specs describe how PropertyCollector traverses managed object into nested
       * objects. In our case each group may reference an image. In order to fetch its property
       * from group we have to traverse into group object navigating to its 'activeImage' property.
       *
       */
      TraversalSpec imageTraversalSpec = new TraversalSpec(
         imageTraversalName, // name
         groupType, // type
         imageTraversalPath, // path
         false, // skip
         null // selectSet
         );

      // Each group gets its own ObjectSpec, and all of them share the one traversal spec. For
      // example, three group references give an object set of three entries; the result then holds
      // the group contents plus the image contents reached from them.
      ObjectSpec[] objSpecs = new ObjectSpec[hbrGroupRefs.size()];
      for(int i = 0; i < hbrGroupRefs.size(); i++) {
          ObjectSpec os = new ObjectSpec();
          os.setObj(hbrGroupRefs.get(i));
          os.setSkip(false);
          os.setSelectSet(new SelectionSpec[] {imageTraversalSpec});

          objSpecs[i] = os;
      }
      FilterSpec filterSpec = new FilterSpec();
      // groupPropSpec supplies the activeImage link used to pair groups with images, and
      // imagePropSpec supplies the image fields. processPCData tells the two kinds of content
      // apart by object type.
      filterSpec.setPropSet(new PropertySpec[] {groupPropSpec, imagePropSpec});
      filterSpec.setObjectSet(objSpecs);

      // Report missing objects in the results.
      filterSpec.setReportMissingObjectsInResults(true);

      return filterSpec;
   }

   /**
    * Returns the image's properties keyed by path name, or null when any property is missing,
    * nothing came back, or testBubble or snapshotPITImages is null. Callers treat null as "leave
    * this image out". The two Boolean checks matter because the callers unbox these values with
    * (boolean) casts, which would throw NullPointerException on null.
    */
   private static Map<String, Object> processImageResult(ObjectContent imageResult) {
      MissingProperty[] missingSet = imageResult.getMissingSet();
      if (missingSet != null && missingSet.length > 0) {
         LOGGER.warn("Failed to retrieve following group image properties {}:{}",
            imageResult.getObj(),
            Arrays.toString(missingSet));

         // Image objects should have all of its properties available. Don't report image at all.
         return null;
      }
      DynamicProperty[] propValues = imageResult.getPropSet();
      if (propValues == null || propValues.length == 0) {
         LOGGER.info("No requested properties returned for group image {}", imageResult.getObj());
         return null;
      }

      Map<String, Object> result = new HashMap<>();
      for (DynamicProperty prop : propValues) {
         result.put(prop.getName(), prop.getVal());
      }

      Boolean isTestBubble = (Boolean) result.get("testBubble");
      if (isTestBubble == null) {
         LOGGER.error("'null' returned for non-optional property 'testBubble' for group image {}",
            imageResult.getObj());
         return null;
      }
      Boolean isSnapshotPITImages = (Boolean) result.get("snapshotPITImages");
      if (isSnapshotPITImages == null) {
         LOGGER.error("'null' returned for non-optional property 'snapshotPITImages' for group image {}",
            imageResult.getObj());
         return null;
      }
      return result;
   }

   /**
    * Returns the group's activeImage reference, or null when that property is missing or no
    * property came back. Only index 0 is read because the filter asks for the single activeImage
    * path on groups.
    */
   private static ManagedObjectReference processGroupResult(ObjectContent groupResult) {
      MissingProperty[] missingSet = groupResult.getMissingSet();

      /*
       *  In this case we expect only one property - 'activeImage'.
       */
      if (missingSet != null && missingSet.length > 0) {
         LOGGER.warn("Failed to retrieve 'activeImage' property for group {}",
            groupResult.getObj(),
            missingSet[0].getFault());
         return null;
      }
      DynamicProperty[] propValues = groupResult.getPropSet();
      if (propValues == null || propValues.length == 0) {
         LOGGER.info("No requested properties returned for group {}", groupResult.getObj());
         return null;
      }
      return (ManagedObjectReference) groupResult.getPropSet()[0].getVal();
   }

   /**
    * Task that reads the listed properties of one already known image reference and completes the
    * future with the converted GroupImageEntity.
    */
   private class GetHbrImageProperties
   extends GetHbrDataWithPC<GroupImageEntity> {
      final ManagedObjectReference hbrImageRef;
      final SecondaryGroupEntity groupEntity;

      protected GetHbrImageProperties(
         UUID hbrUuid,
         CompletableFuture<GroupImageEntity> resultFuture,
         ManagedObjectReference hbrImageRef,
         SecondaryGroupEntity groupEntity) {
         super(hbrUuid, resultFuture);

         this.hbrImageRef = hbrImageRef;
         this.groupEntity = groupEntity;
      }

      @Override
      public String toString() {
         return "Retrieve image properties for image " + hbrImageRef;
      }

      /**
       * Throws instead of supplying a value. As a result, the empty-data and missing-properties
       * branches of processPCData throw IllegalStateException instead of completing the future
       * normally.
       */
      @Override
      protected GroupImageEntity getDefaultResult() {
         throw new IllegalStateException("Not applicable for " + hbrImageRef);
      }

      @Override
      protected List<ManagedObjectReference> getMoRefs(UUID hbrUuid) {
         // Always returns one reference, so the empty check in doGetHbrData never falls back to
         // the default result for this task.
         return Collections.singletonList(hbrImageRef);
      }

      @Override
      protected FilterSpec createFilterSpec(List<ManagedObjectReference> moRefs) {
         // moRefs is not used; it holds only hbrImageRef anyway.
         return createImagePropsFilterSpec(hbrImageRef);
      }

      @Override
      protected void processPCData(
         UUID hbrUuid,
         CompletableFuture<GroupImageEntity> resultFuture,
         List<ObjectContent> pcData) throws Exception {
         if (pcData.isEmpty()) {
            LOGGER.info("No PC results for '{}' from Hbr {}", this, hbrUuid);
            resultFuture.complete(getDefaultResult());
            return;
         }

         // Only the first content is read, since the filter names a single object.
         Map<String, Object> properties = processImageResult(pcData.get(0));

         if (properties == null) {
            LOGGER.info("No properties available for '{}' from Hbr {}", this, hbrUuid);
            resultFuture.complete(getDefaultResult());
            return;
         }

         // processImageResult has already null-checked both Boolean values, so these unboxing
         // casts cannot throw NullPointerException.
         GroupImageEntity imageEntity = hbrGroupImageConverter.fromVmodl(
            groupEntity,
            hbrImageRef,
            (String) properties.get("timestamp"),
            (boolean) properties.get("testBubble"),
            (boolean) properties.get("snapshotPITImages"),
            (String) properties.get("instanceId"),
            (VirtualMachineImage[]) properties.get("virtualMachines"));

         resultFuture.complete(imageEntity);
      }
   }

   /**
    * Task that finds the active image of the group named by hmsGroupMoId, or of every group of the
    * Hbr when that id is null. It completes with a map from each group entity's MoValue to its
    * image entity.
    */
   private class GetHbrGroupsActiveImages
   extends GetHbrDataWithPC<Map<String, GroupImageEntity>> {

      final String hmsGroupMoId;

      /**
       * These type names are used both to build group references and to sort the returned contents
       * into group results and image results.
       */
      final String hbrGroupWsdlType;
      final String hbrGroupImageWsdlType;
      final UUID hbrUuid;

      /**
       * Filled by getMoRefs and drained by processPCData through remove, so getMoRefs must run
       * first. doGetHbrData keeps that order.
       */
      Map<ManagedObjectReference, SecondaryGroupEntity> hbrGroupToHmsGroupEntityMap;

      protected GetHbrGroupsActiveImages(
         UUID hbrUuid,
         CompletableFuture<Map<String, GroupImageEntity>> resultFuture,
         String hmsGroupMoId) {
         super(hbrUuid, resultFuture);

         this.hmsGroupMoId = hmsGroupMoId;

         this.hbrGroupWsdlType = MoRef.getVmodlTypeName(ReplicationGroup.class);
         this.hbrGroupImageWsdlType = MoRef.getVmodlTypeName(GroupImage.class);
         this.hbrUuid = hbrUuid;
      }

      @Override
      protected Map<String, GroupImageEntity> getDefaultResult() {
         return Collections.emptyMap();
      }

      @Override
      protected List<ManagedObjectReference> getMoRefs(UUID hbrUuid) {
         // Loads either every group for this Hbr or just the one named group.
         List<SecondaryGroupEntity> hmsGroupEntities =
            hmsGroupMoId == null ?
               loadHmsGroups(hbrUuid) : // means "all groups"
               Collections.singletonList(loadHmsGroup(hmsGroupMoId));

         // Each entity's Hbr group id becomes a reference of the ReplicationGroup type; for
         // example, id group-7 gives a reference with that type and value group-7. If two entities
         // share an id, toMap throws IllegalStateException.
         hbrGroupToHmsGroupEntityMap = hmsGroupEntities.stream().collect(Collectors.toMap(
            entity -> new ManagedObjectReference(hbrGroupWsdlType, entity.getHbrServerGroupId()),
            Function.identity()));

         // Copies the keys, so later removals from the map do not change the list handed to the
         // query.
         return new LinkedList<>(hbrGroupToHmsGroupEntityMap.keySet());
      }

      @Override
      protected FilterSpec createFilterSpec(List<ManagedObjectReference> hbrGroupRefs) {
         return createGroupToImageFilterSpec(hbrGroupRefs);
      }

      @Override
      protected void processPCData(
         UUID hbrUuid,
         CompletableFuture<Map<String, GroupImageEntity>> resultFuture,
         List<ObjectContent> pcResult) throws Exception {
         if (pcResult.isEmpty()) {
            LOGGER.info("No results for groups' activate images from Hbr {}", hbrUuid);
            resultFuture.complete(getDefaultResult());
            return;
         }

         Map<String, GroupImageEntity> result = new HashMap<>();

         // The code does not depend on the order in which group and image contents arrive. Both
         // kinds are first collected into separate maps and joined afterwards.
         Map<ManagedObjectReference, Map<String, Object>> imageToProperties = new HashMap<>();
         Map<ManagedObjectReference, ManagedObjectReference> groupToImage = new HashMap<>();
         for (ObjectContent oc : pcResult) {
            // Contents of any other type are ignored.
            if (hbrGroupWsdlType.equals(oc.getObj().getType())) {
               ManagedObjectReference image = processGroupResult(oc);
               if (image != null) {
                  groupToImage.put(oc.getObj(), image);
               }
            } else if (hbrGroupImageWsdlType.equals(oc.getObj().getType())) {
               Map<String, Object> imageProperties = processImageResult(oc);
               if (imageProperties != null) {
                  imageToProperties.put(oc.getObj(), imageProperties);
               }
            }
         }

         // For example, suppose group G1 points to image I1 and G2 points to I2, but
         // processImageResult dropped I2. Then only G1 produces an entry. Groups whose activeImage
         // could not be read never reach this loop.
         for (Entry<ManagedObjectReference, ManagedObjectReference> entry : groupToImage.entrySet()) {
            ManagedObjectReference group = entry.getKey();
            ManagedObjectReference image = entry.getValue();

            Map<String, Object> properties = imageToProperties.get(image);
            if (properties == null) {
               LOGGER.warn("No properties available for image {} for group {}.", image, group);
               continue;
            }

            // remove takes each matched entity out of the map, so afterwards the map holds only
            // the groups that got no image.
            SecondaryGroupEntity groupEntity = hbrGroupToHmsGroupEntityMap.remove(group);

            GroupImageEntity imageEntity = hbrGroupImageConverter.fromVmodl(
                  groupEntity,
                  image,
                  (String) properties.get("timestamp"),
                  (boolean) properties.get("testBubble"),
                  (boolean) properties.get("snapshotPITImages"),
                  (String) properties.get("instanceId"),
                  (VirtualMachineImage[]) properties.get("virtualMachines"));

            // The key is the group entity's MoValue, not the Hbr group reference.
            result.put(groupEntity.getMoValue(), imageEntity);
         }

         // A non-empty PropertyCollector result can still produce an empty map when no group and
         // image pair survives.
         resultFuture.complete(result);
      }

      @Override
      public String toString() {
         return hmsGroupMoId == null ?
            "Retrieve Hbr group(s) active image(s) for Hbr " + hbrUuid :
            "Retrieve Hbr group(s) active image(s) for " + hmsGroupMoId + " for Hbr " + hbrUuid;
      }
   }

   /**
    * Template for retrieval through the PropertyCollector. doGetHbrData is final, so subclasses
    * supply only the four steps and cannot change their order.
    */
   protected abstract class GetHbrDataWithPC<T>
   extends GetHbrData<T> {

      protected GetHbrDataWithPC(UUID hbrUuid, CompletableFuture<T> resultFuture) {
         super(hbrUuid, resultFuture);
      }

      @Override
      protected final void doGetHbrData(
         UUID hbrUuid,
         HbrServerView view,
         CompletableFuture<T> resultFuture) throws Exception {

         List<ManagedObjectReference> moRefs = getMoRefs(hbrUuid);
         // A null or empty list completes the future with the default result without contacting
         // the server.
         if (moRefs == null || moRefs.isEmpty()) {
            LOGGER.info("No managed objects available for '{}' for Hbr with UUID {}.", this, hbrUuid);
            resultFuture.complete(getDefaultResult());
            return;
         }

         FilterSpec spec = createFilterSpec(moRefs);

         List<ObjectContent> pcData = doGetPCData(hbrUuid, view, spec);

         processPCData(hbrUuid, resultFuture, pcData);
      }

      protected abstract T getDefaultResult() throws Exception;

      protected abstract List<ManagedObjectReference> getMoRefs(UUID hbrUuid) throws Exception;

      protected abstract FilterSpec createFilterSpec(List<ManagedObjectReference> moRefs)
      throws Exception;

      protected abstract void processPCData(
         UUID hbrUuid,
         CompletableFuture<T> resultFuture,
         List<ObjectContent> pcData) throws Exception;

      /**
       * Uses the PropertyCollector reference held by the Hbr connection context. It gathers every
       * batch of ObjectContent that PCUtils.retrievePCData passes to the processor into one list,
       * which complete() returns.
       */
      protected List<ObjectContent> doGetPCData(UUID hbrUuid, HbrServerView view, FilterSpec filterSpec)
      throws InvalidProperty {
         // The cast requires the view's connection context to be an HbrConnectionContext; any
         // other kind throws ClassCastException.
         ManagedObjectReference pcRef =
            ((HbrConnectionContext) view.getConnectionContext()).getPropertyCollectorRef();
         // No query is possible without a collector reference, so this throws instead of returning
         // an empty list that would look like "no results".
         if (pcRef == null) {
            throw new RuntimeException("Property Collector for Hbr server '" + hbrUuid +
               "' is not available.");
         }
         PropertyCollector pc = (PropertyCollector) view.createStub(PropertyCollector.class, pcRef);

         return PCUtils.retrievePCData(
            pc,
            filterSpec,
            new PCDataProcessor<List<ObjectContent>> () {

               // A new processor is created on each call to doGetPCData, so every call collects
               // into its own list.
               final List<ObjectContent> result = new LinkedList<> ();

               @Override
               public boolean process(ObjectContent[] pcData) {
                  result.addAll(Arrays.asList(pcData));
                  return false;
               }

               @Override
               public List<ObjectContent> complete() {
                  return result;
               }
            });
      }
   }
}
