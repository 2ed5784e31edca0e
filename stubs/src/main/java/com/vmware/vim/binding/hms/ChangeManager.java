/* Stand-in for the replication server's generated API (hms): ChangeManager, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.InvalidUpdateTokenFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.Future;

public interface ChangeManager extends ManagedObject {
   void fetchProperties(ChangeManager.ObjectsPropertiesSpec[] propertiesSpec, Future<ChangeManager.Properties> f);
   void getLatestToken(Future<String> f);
   void getUpdates(String token, Integer maxChanges, Future<ChangeManager.Updates> f);
   String getLatestToken();
   ChangeManager.Updates getUpdates(String token, Integer maxChanges) throws InvalidUpdateTokenFault;
   ChangeManager.Properties fetchProperties(ChangeManager.ObjectsPropertiesSpec[] propertiesSpec);

   public static class Change {
      public String kind;
      public ManagedObjectReference object;

      public String getKind() {
         return kind;
      }
      public void setKind(String kind) {
         this.kind = kind;
      }
      public ManagedObjectReference getObject() {
         return object;
      }
      public void setObject(ManagedObjectReference object) {
         this.object = object;
      }
   }

   public static class CollectionChange {
      public String collection;
      public ManagedObjectReference container;
      public String kind;
      public ManagedObjectReference member;

      public String getCollection() {
         return collection;
      }
      public void setCollection(String collection) {
         this.collection = collection;
      }
      public ManagedObjectReference getContainer() {
         return container;
      }
      public void setContainer(ManagedObjectReference container) {
         this.container = container;
      }
      public String getKind() {
         return kind;
      }
      public void setKind(String kind) {
         this.kind = kind;
      }
      public ManagedObjectReference getMember() {
         return member;
      }
      public void setMember(ManagedObjectReference member) {
         this.member = member;
      }
   }

   public static class MissingObject {
      public Exception fault;
      public ManagedObjectReference object;

      public MissingObject() {
      }

      public MissingObject(ManagedObjectReference object, Exception fault) {
         this.object = object;
         this.fault = fault;
      }

      public Exception getFault() {
         return fault;
      }
      public void setFault(Exception fault) {
         this.fault = fault;
      }
      public ManagedObjectReference getObject() {
         return object;
      }
      public void setObject(ManagedObjectReference object) {
         this.object = object;
      }
   }

   public static class MissingProperty {
      public Exception fault;
      public String name;

      public MissingProperty() {
      }

      public MissingProperty(String name, Exception fault) {
         this.name = name;
         this.fault = fault;
      }

      public Exception getFault() {
         return fault;
      }
      public void setFault(Exception fault) {
         this.fault = fault;
      }
      public String getName() {
         return name;
      }
      public void setName(String name) {
         this.name = name;
      }
   }

   public static class ObjectProperties {
      public ChangeManager.MissingProperty[] missingProperties;
      public ManagedObjectReference object;
      public ChangeManager.ObjectProperty[] properties;

      public ObjectProperties() {
      }

      public ObjectProperties(ManagedObjectReference object, ChangeManager.ObjectProperty[] properties, ChangeManager.MissingProperty[] missingProperties) {
         this.object = object;
         this.properties = properties;
         this.missingProperties = missingProperties;
      }

      public ChangeManager.MissingProperty[] getMissingProperties() {
         return missingProperties;
      }
      public void setMissingProperties(ChangeManager.MissingProperty[] missingProperties) {
         this.missingProperties = missingProperties;
      }
      public ManagedObjectReference getObject() {
         return object;
      }
      public void setObject(ManagedObjectReference object) {
         this.object = object;
      }
      public ChangeManager.ObjectProperty[] getProperties() {
         return properties;
      }
      public void setProperties(ChangeManager.ObjectProperty[] properties) {
         this.properties = properties;
      }
   }

   public static class ObjectProperty {
      public String name;
      public Object value;

      public ObjectProperty() {
      }

      public ObjectProperty(String name, Object value) {
         this.name = name;
         this.value = value;
      }

      public String getName() {
         return name;
      }
      public void setName(String name) {
         this.name = name;
      }
      public Object getValue() {
         return value;
      }
      public void setValue(Object value) {
         this.value = value;
      }
   }

   public static class ObjectsPropertiesSpec {
      public ManagedObjectReference[] objectSet;
      public PropertyCollector.PropertySpec[] propSet;

      public ManagedObjectReference[] getObjectSet() {
         return objectSet;
      }
      public void setObjectSet(ManagedObjectReference[] objectSet) {
         this.objectSet = objectSet;
      }
      public PropertyCollector.PropertySpec[] getPropSet() {
         return propSet;
      }
      public void setPropSet(PropertyCollector.PropertySpec[] propSet) {
         this.propSet = propSet;
      }
   }

   public static class Properties {
      public ChangeManager.MissingObject[] missingObjects;
      public ChangeManager.ObjectProperties[] objects;
      public boolean truncated;

      public Properties() {
      }

      public Properties(boolean truncated, ChangeManager.ObjectProperties[] objects, ChangeManager.MissingObject[] missingObjects) {
         this.truncated = truncated;
         this.objects = objects;
         this.missingObjects = missingObjects;
      }

      public ChangeManager.MissingObject[] getMissingObjects() {
         return missingObjects;
      }
      public void setMissingObjects(ChangeManager.MissingObject[] missingObjects) {
         this.missingObjects = missingObjects;
      }
      public ChangeManager.ObjectProperties[] getObjects() {
         return objects;
      }
      public void setObjects(ChangeManager.ObjectProperties[] objects) {
         this.objects = objects;
      }
      public boolean isTruncated() {
         return truncated;
      }
      public void setTruncated(boolean truncated) {
         this.truncated = truncated;
      }
   }

   public static class Updates {
      public ChangeManager.Change[] changes;
      public ChangeManager.CollectionChange[] collectionChanges;
      public String token;
      public boolean truncated;

      public ChangeManager.Change[] getChanges() {
         return changes;
      }
      public void setChanges(ChangeManager.Change[] changes) {
         this.changes = changes;
      }
      public ChangeManager.CollectionChange[] getCollectionChanges() {
         return collectionChanges;
      }
      public void setCollectionChanges(ChangeManager.CollectionChange[] collectionChanges) {
         this.collectionChanges = collectionChanges;
      }
      public String getToken() {
         return token;
      }
      public void setToken(String token) {
         this.token = token;
      }
      public boolean isTruncated() {
         return truncated;
      }
      public void setTruncated(boolean truncated) {
         this.truncated = truncated;
      }
   }
}
