/*
 * Serves change tracking and property fetching to remote clients, always answering through the
 * Future passed in rather than by return value. getUpdates asks the ChangeReader for changes after
 * a client token, caps the count, and splits each ChangeRecord into either an object change or a
 * collection change with the help of adapter classes. fetchProperties first merges all requested
 * property paths per object with getObjectsPropertyPaths, then reads each object separately
 * through the lazily injected PropertyReader, so that one failing object becomes a MissingObject
 * entry instead of failing the whole call. getLatestToken gives clients the token from which
 * getUpdates starts.
 */
package com.vmware.hms;

import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.updates.ChangeList;
import com.vmware.hms.updates.ChangeReader;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.updates.InvalidToken;
import com.vmware.hms.updates.PropertyReader;
import com.vmware.hms.vmomifacade.adapters.ChangeManagerBase;
import com.vmware.jvsl.util.LogUtil;
import com.vmware.vim.binding.hms.ChangeManager;
import com.vmware.vim.binding.hms.fault.InvalidUpdateTokenFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ServerFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class ChangeManagerImpl extends ChangeManagerBase implements ChangeManager {

   /**
    * Integer.MAX_VALUE leaves the client's own limit as the only effective cap when the public
    * constructor is used.
    */
   public static final int             DEFAULT_LOCAL_MAX_CHANGES = Integer.MAX_VALUE;

   private final Logger                  log = LoggerFactory.getLogger("hms.updates.changeManager");
   protected final ChangeReader          changeReader;
   /**
    * Injected lazily by Spring after construction, so it is not final and stays null until
    * injection; fetchProperties depends on it being set.
    */
   @Lazy
   @Autowired
   protected PropertyReader              propertyReader;
   /**
    * Server-side upper bound on the number of changes returned by one getUpdates call.
    */
   protected final int                   maxChangesPerRequest;

   /**
    * Used to translate managed object type names into Java class names and to look up managed
    * properties of a type.
    */
   protected final VmodlTypeMap          typeMap;

   public ChangeManagerImpl(ManagedObjectContext moContext, ChangeReader changeReader)
         throws NotInitializedException {
      this(moContext, changeReader, DEFAULT_LOCAL_MAX_CHANGES);
   }

   /**
    * Lets subclasses choose a smaller per-request change limit than DEFAULT_LOCAL_MAX_CHANGES.
    */
   protected ChangeManagerImpl(ManagedObjectContext moContext, ChangeReader changeReader,
         int maxChangesPerRequest) throws NotInitializedException {
      super(moContext);
      this.changeReader = changeReader;
      this.maxChangesPerRequest = maxChangesPerRequest;

      this.typeMap = VmodlTypeMap.Factory.getTypeMap();
   }

   @Override
   public void fetchProperties(ObjectsPropertiesSpec[] propertiesSpec, Future<Properties> f) {
      LogUtil.entering(log);

      Map<String, ObjectPropertiesSet> objectsPropertiesMap = null;
      try {
         objectsPropertiesMap = getObjectsPropertyPaths(propertiesSpec);
      } catch (InvalidArgument e) {
         f.setException(e);
         return;
      }

      // Assumes the future is a ServerFuture; its Activation is handed on to each property read.
      Activation activation = ((ServerFuture) f).getActivation();
      List<ObjectProperties> objectPropertyValues = new ArrayList<ObjectProperties>(
            objectsPropertiesMap.values().size());
      List<MissingObject> missingObjects = new ArrayList<MissingObject>();
      for (ObjectPropertiesSet objectProperties : objectsPropertiesMap.values()) {
         // We want best effort, so will catch the exception here.
         try {
            // Each object is read on its own, so an exception here affects only that object, and
            // the loop goes on with the rest.
            PropertyReader.ObjectProperties resultProperties = propertyReader.getProperties(
                  objectProperties.object, objectProperties.properties, activation);

            ObjectPropertiesAdapter adapter = new ObjectPropertiesAdapter(resultProperties);
            objectPropertyValues.add(new ObjectProperties(resultProperties.getObject(), adapter
                  .getProperties(), adapter.getMissingProperties()));
         } catch (Exception e) {
            log.error(
                  "Failed fetching properties of object " + objectProperties.object, e);
            // The exception is converted by FaultFactory.unpackFault into the fault stored on the
            // MissingObject returned to the client.
            missingObjects.add(new MissingObject(objectProperties.object, FaultFactory.unpackFault(e)));
         }
      }
      Properties properties = new Properties(false, objectPropertyValues
            .toArray(new ObjectProperties[] {}), missingObjects.toArray(new MissingObject[] {}));
      LogUtil.exiting(log);
      f.set(properties);
   }

   @Override
   public void getLatestToken(Future<String> f) {
      // Hands the reader's current token straight back to the client unchanged.
      String token = changeReader.getLatestToken();
      log.trace("Got latest token: " + token);
      f.set(token);
   }

    @Override
   public void getUpdates(String token, Integer maxChanges, Future<Updates> f) {
      ChangeList changes = null;
      log.trace("Update request token: " + token);
      log.trace("Max changes requested: " + maxChanges);
      log.trace("Local max changes we provide: " + maxChangesPerRequest);

      // The smaller of the client's limit and maxChangesPerRequest is used; for example, a client
      // asking for 50 with the default cap gets at most 50, and a null request gets
      // maxChangesPerRequest.
      maxChanges = maxChanges != null ? Math.min(maxChanges.intValue(),
            maxChangesPerRequest) : maxChangesPerRequest;
      log.trace("Max changes we will provide: " + maxChanges);

      try {
         changes = changeReader.getChanges(token, maxChanges);
      } catch (InvalidToken e) {
         log.error("Received an invalid token: " + token, e);
         // An unknown or stale token is reported to the client as InvalidUpdateTokenFault carrying
         // that token, and no changes are returned.
         InvalidUpdateTokenFault fault = new InvalidUpdateTokenFault(null, token);
         f.setException(fault);
         return;
      }
      log.trace("Got changes, count: " + changes.getChanges().size());
      // The loop only runs when trace logging is on, so the string building is skipped otherwise.
      if (log.isTraceEnabled()) {
         for (ChangeRecord change : changes.getChanges()) {
            log.trace("Reporting change: " + change.toString());
         }
      }

      Updates updates = new Updates();
      // hasMore means the limit cut the list short; the client should call again with the returned
      // token to fetch the rest.
      updates.setTruncated(changes.hasMore());
      log.trace("Changes are truncated? : " + updates.isTruncated());
      // The token of the last change returned; passing it to the next getUpdates continues right
      // after this batch.
      updates.setToken(changes.getLastChangeToken());
      log.trace("Next token for the client to use : " + updates.getToken());

      List<CollectionChange> collectionChanges = new ArrayList<CollectionChange>();
      List<Change> objectChanges = new ArrayList<Change>();

      for (ChangeRecord record : changes.getChanges()) {
         if (record.isCollectionChange()) {
            CollectionChange collectionChange = new CollectionChange();
            // The adapter's values are copied into a plain CollectionChange, so the result carries
            // only these fields and not the ChangeRecord behind them.
            CollectionChangeAdapter changeAdapter = new CollectionChangeAdapter(record);
            collectionChange.setCollection(changeAdapter.getCollection());
            collectionChange.setContainer(changeAdapter.getContainer());
            collectionChange.setKind(changeAdapter.getKind());
            collectionChange.setMember(changeAdapter.getMember());
            collectionChanges.add(collectionChange);
         } else {
            Change objectChange = new Change();
            // Same copying as above: only the kind and object of a non-collection change go into
            // the result.
            ChangeAdapter changeAdapter = new ChangeAdapter(record);
            objectChange.setKind(changeAdapter.getKind());
            objectChange.setObject(changeAdapter.getObject());
            objectChanges.add(objectChange);
         }
      }

      log.trace("Got " + objectChanges.size() + " object changes.");
      log.trace("Got " + collectionChanges.size() + " collection changes.");
      updates.setChanges(objectChanges.toArray(new Change[] {}));
      updates.setCollectionChanges(collectionChanges.toArray(new CollectionChange[] {}));
      f.set(updates);
   }

   /**
    * Pairs one managed object reference with the merged set of property paths requested for it;
    * the Set removes duplicate paths.
    */
   private class ObjectPropertiesSet {
      public final ManagedObjectReference object;
      public final Set<String>            properties;

      public ObjectPropertiesSet(ManagedObjectReference object, Set<String> properties) {
         this.object = object;
         this.properties = properties;
      }
   }

   /**
    * Builds a map from object id (the reference value) to its requested properties. Objects are
    * grouped by their Java type class name, so each property spec applies to every listed object
    * of its type. typeToObjects lives across all specs, so a propSet in a later spec also reaches
    * objects of the same type listed in an earlier spec. Two references with the same value share
    * one entry, and the reference seen first is kept.
    */
   private Map<String, ObjectPropertiesSet>
         getObjectsPropertyPaths(ObjectsPropertiesSpec[] propertiesSpec) {
      Map<String, Set<String>> typeToObjects = new HashMap<String, Set<String>>();
      Map<String, ObjectPropertiesSet> objectsToProperties = new HashMap<String, ObjectPropertiesSet>();
      for (ObjectsPropertiesSpec propsSpec : propertiesSpec) {
         ManagedObjectReference[] refs = propsSpec.getObjectSet();
         for (ManagedObjectReference moRef : refs) {
            String type = moRef.getType();
            // Converts the reference's type name into the Java class name, so it matches
            // propSpec.getType().getName() in the second loop.
            type = typeMap.getVmodlType(type).getTypeClass().getName();
            // Group the object ids by their type class name.
            Set<String> refsSet = null;
            if (typeToObjects.containsKey(type)) {
               refsSet = typeToObjects.get(type);
            } else {
               refsSet = new HashSet<String>();
               typeToObjects.put(type, refsSet);
            }
            String refId = moRef.getValue();
            refsSet.add(refId);
            
            // Also add the object to the objectsToProperties map.
            ObjectPropertiesSet props = null;
            if (objectsToProperties.containsKey(refId)) {
               props = objectsToProperties.get(refId);
            } else {
               props = new ObjectPropertiesSet(moRef, new HashSet<String>());
               objectsToProperties.put(refId, props);
            }
         }
         
         PropertyCollector.PropertySpec[] propSpecs = propsSpec.getPropSet();
         for (PropertyCollector.PropertySpec propSpec : propSpecs) {
            String type = propSpec.getType().getName();
            Set<String> refsSet = typeToObjects.get(type);
            // A property spec whose type matches no listed object has nothing to apply to.
            if (refsSet == null) {
               // required type does not exist in ObjectSet so ignore it
               continue;
            }
            // Checked against null first, since the all flag is a Boolean and may be absent.
            if (propSpec.getAll() != null && propSpec.getAll()) {
               // Collect all managed properties of the type.
               Class<?> clasz = null;
               String typeName = propSpec.getType().getName();
               try {
                  // The type's class must be loadable to list its managed properties; otherwise
                  // the request fails with InvalidArgument naming the offending field.
                  clasz = Class.forName(typeName);
               } catch (ClassNotFoundException e) {
                  log.error("Failed to load class " + typeName, e);
                  throw new InvalidArgument("propertiesSpec[].propSet[].type");
               }
               VmodlType vmodlType = typeMap.getVmodlType(clasz);
               // Casts to ManagedObjectType on the assumption that the spec names a managed object
               // type.
               ManagedObjectType moType = (ManagedObjectType) vmodlType;
               ManagedProperty[] managedProperties = moType.getManagedProperties();
               List<String> propsList = new ArrayList<String>();
               if (managedProperties != null) {
                  for (int propIndex = 0; propIndex < managedProperties.length; propIndex++) {
                     ManagedProperty managedProperty = managedProperties[propIndex];
                     String propertyName = managedProperty.getName();
                     propsList.add(propertyName);
                  }
               }
               for (String refId : refsSet) {
                  // Add all managed properties to the object's properties.
                  objectsToProperties.get(refId).properties.addAll(propsList);
               }
            } else { 
               String[] pathSet = propSpec.getPathSet();
               // A spec with neither all nor a path set adds nothing, yet its objects stay in the
               // map with an empty property set and are still passed to the reader.
               if (pathSet != null) { 
                  List<String> propsList = Arrays.asList(propSpec.getPathSet());
                  for (String refId : refsSet) {
                     objectsToProperties.get(refId).properties.addAll(propsList);
                  }
               }
            }
         }
      }
      // Contains every listed object, including those that no property spec matched.
      return objectsToProperties;
   }

   /**
    * Read-only view that exposes a collection ChangeRecord through the CollectionChange getters;
    * the constructor rejects null and non-collection records, so the getters can rely on the
    * collection fields.
    */
   private class CollectionChangeAdapter extends CollectionChange {
      private static final long serialVersionUID = 1L;
      private final ChangeRecord changeRecord;

      public CollectionChangeAdapter(ChangeRecord changeRecord) {
         if (changeRecord == null) {
            String message = "changeRecord can not be null";
            log.error(message);
            throw new NullPointerException(message);
         }
         if (!changeRecord.isCollectionChange()) {
            String message = "changeRecord should be a collection change";
            log.error(message);
            throw new IllegalArgumentException(message);
         }
         this.changeRecord = changeRecord;
      }

      @Override
      public String getCollection() {
         return changeRecord.getCollectionProperty();
      }

      @Override
      public ManagedObjectReference getContainer() {
         return changeRecord.getCollectionParentMoRef();
      }

      @Override
      public String getKind() {
         // The collection change type's toString() becomes the kind string sent to the client.
         return changeRecord.getCollectionChangeType().toString();
      }

      @Override
      public ManagedObjectReference getMember() {
         // The member is the changed object itself, while the container comes from the
         // collection's parent reference.
         return changeRecord.getMoRef();
      }
   }

   /**
    * Read-only view of a non-collection ChangeRecord as a Change; the constructor rejects
    * collection records so getKind can use the object change type.
    */
   private class ChangeAdapter extends Change {
      private static final long serialVersionUID = 1L;
      private final ChangeRecord changeRecord;

      public ChangeAdapter(ChangeRecord changeRecord) {
         if (changeRecord == null) {
            String message = "changeRecord can not be null";
            log.error(message);
            throw new NullPointerException(message);
         }
         if (changeRecord.isCollectionChange()) {
            String message = "changeRecord should not be a collection change";
            log.error(message);
            throw new IllegalArgumentException(message);
         }
         this.changeRecord = changeRecord;
      }

      @Override
      public String getKind() {
         return changeRecord.getObjectChangeType().toString();
      }

      @Override
      public ManagedObjectReference getObject() {
         return changeRecord.getMoRef();
      }
   }

   /**
    * Converts the reader's successful and failed properties into ObjectProperty and
    * MissingProperty arrays; each getter builds a new array on every call, so the adapter is
    * queried once per object in fetchProperties.
    */
   private class ObjectPropertiesAdapter extends ObjectProperties {
      private static final long serialVersionUID = 1L;
      private final PropertyReader.ObjectProperties readerProperties;

      public ObjectPropertiesAdapter(PropertyReader.ObjectProperties readerProperties) {
         this.readerProperties = readerProperties;
      }

      @Override
      public ManagedObjectReference getObject() {
         return readerProperties.getObject();
      }

      @Override
      public ObjectProperty[] getProperties() {
         List<ObjectProperty> properties = new ArrayList<ObjectProperty>(readerProperties
               .getProperties().size());
         for (PropertyReader.Property property : readerProperties.getProperties()) {
            properties.add(new ObjectProperty(property.name, property.value));
         }
         return properties.toArray(new ObjectProperty[] {});
      }

      @Override
      public MissingProperty[] getMissingProperties() {
         // Each failed property keeps its name and fault, so the client learns why that property
         // is missing while the other values are still returned.
         List<MissingProperty> missingProperties = new ArrayList<MissingProperty>(readerProperties
               .getFailedProperties().size());
         for (PropertyReader.FailedProperty failedProperty : readerProperties
               .getFailedProperties()) {
            missingProperties
                  .add(new MissingProperty(failedProperty.name, failedProperty.fault));
         }
         return missingProperties.toArray(new MissingProperty[] {});
      }
   }
}
