/* Stand-in for the API's property collector: the managed object that reads properties of many
 * objects at once (retrieve, page through results, watch for changes), with its data objects nested
 * as the code uses them. The data objects are plain beans with public fields and accessors. */
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;

/**
 * The vSphere API's property collector also has retrieveProperties, waitForUpdates,
 * checkForUpdates and destroyPropertyCollector; this stub declares only the calls listed here.
 */
public interface PropertyCollector extends ManagedObject {

   ManagedObjectReference createFilter(FilterSpec spec, boolean partialUpdates) throws InvalidProperty;

   ObjectContent[] retrieveContents(FilterSpec[] specSet) throws InvalidProperty;

   RetrieveResult retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options) throws InvalidProperty;

   void retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options, Future<RetrieveResult> future);

   RetrieveResult continueRetrievePropertiesEx(String token) throws InvalidProperty;

   void continueRetrievePropertiesEx(String token, Future<RetrieveResult> future);

   void cancelRetrievePropertiesEx(String token, Future<Void> future);

   UpdateSet waitForUpdatesEx(String version, WaitOptions options) throws InvalidProperty;

   void cancelWaitForUpdates();


   class FilterSpec implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public PropertySpec[] propSet;
      public ObjectSpec[] objectSet;
      public Boolean reportMissingObjectsInResults;

      public FilterSpec() {
      }

      public FilterSpec(PropertySpec[] propSet, ObjectSpec[] objectSet, Boolean reportMissingObjectsInResults) {
         this.propSet = propSet;
         this.objectSet = objectSet;
         this.reportMissingObjectsInResults = reportMissingObjectsInResults;
      }

      public PropertySpec[] getPropSet() {
         return propSet;
      }

      public void setPropSet(PropertySpec[] propSet) {
         this.propSet = propSet;
      }

      public ObjectSpec[] getObjectSet() {
         return objectSet;
      }

      public void setObjectSet(ObjectSpec[] objectSet) {
         this.objectSet = objectSet;
      }

      public Boolean getReportMissingObjectsInResults() {
         return reportMissingObjectsInResults;
      }


      public void setReportMissingObjectsInResults(Boolean reportMissingObjectsInResults) {
         this.reportMissingObjectsInResults = reportMissingObjectsInResults;
      }
   }

   class PropertySpec implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public TypeName type;
      public Boolean all;
      public String[] pathSet;

      public PropertySpec() {
      }

      public PropertySpec(TypeName type, Boolean all, String[] pathSet) {
         this.type = type;
         this.all = all;
         this.pathSet = pathSet;
      }

      public TypeName getType() {
         return type;
      }

      public void setType(TypeName type) {
         this.type = type;
      }

      public Boolean getAll() {
         return all;
      }


      public void setAll(Boolean all) {
         this.all = all;
      }

      public String[] getPathSet() {
         return pathSet;
      }

      public void setPathSet(String[] pathSet) {
         this.pathSet = pathSet;
      }
   }

   class ObjectSpec implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference obj;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      public ObjectSpec() {
      }

      public ObjectSpec(ManagedObjectReference obj, Boolean skip, SelectionSpec[] selectSet) {
         this.obj = obj;
         this.skip = skip;
         this.selectSet = selectSet;
      }

      public ManagedObjectReference getObj() {
         return obj;
      }

      public void setObj(ManagedObjectReference obj) {
         this.obj = obj;
      }

      public Boolean getSkip() {
         return skip;
      }


      public void setSkip(Boolean skip) {
         this.skip = skip;
      }

      public SelectionSpec[] getSelectSet() {
         return selectSet;
      }

      public void setSelectSet(SelectionSpec[] selectSet) {
         this.selectSet = selectSet;
      }
   }

   class SelectionSpec implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public String name;

      public SelectionSpec() {
      }

      public SelectionSpec(String name) {
         this.name = name;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   class TraversalSpec extends SelectionSpec implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public TypeName type;
      public String path;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      public TraversalSpec() {
      }

      public TraversalSpec(String name, TypeName type, String path, Boolean skip, SelectionSpec[] selectSet) {
         super(name);
         this.type = type;
         this.path = path;
         this.skip = skip;
         this.selectSet = selectSet;
      }

      public TypeName getType() {
         return type;
      }

      public void setType(TypeName type) {
         this.type = type;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public Boolean getSkip() {
         return skip;
      }


      public void setSkip(Boolean skip) {
         this.skip = skip;
      }

      public SelectionSpec[] getSelectSet() {
         return selectSet;
      }

      public void setSelectSet(SelectionSpec[] selectSet) {
         this.selectSet = selectSet;
      }
   }

   class RetrieveOptions implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public Integer maxObjects;

      public RetrieveOptions() {
      }

      public RetrieveOptions(Integer maxObjects) {
         this.maxObjects = maxObjects;
      }

      public Integer getMaxObjects() {
         return maxObjects;
      }

      public void setMaxObjects(Integer maxObjects) {
         this.maxObjects = maxObjects;
      }
   }

   class RetrieveResult implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public String token;
      public ObjectContent[] objects;

      public RetrieveResult() {
      }

      public RetrieveResult(String token, ObjectContent[] objects) {
         this.token = token;
         this.objects = objects;
      }

      public String getToken() {
         return token;
      }

      public void setToken(String token) {
         this.token = token;
      }

      public ObjectContent[] getObjects() {
         return objects;
      }

      public void setObjects(ObjectContent[] objects) {
         this.objects = objects;
      }
   }

   class ObjectContent implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference obj;
      public DynamicProperty[] propSet;
      public MissingProperty[] missingSet;

      public ObjectContent() {
      }

      public ObjectContent(ManagedObjectReference obj, DynamicProperty[] propSet, MissingProperty[] missingSet) {
         this.obj = obj;
         this.propSet = propSet;
         this.missingSet = missingSet;
      }

      public ManagedObjectReference getObj() {
         return obj;
      }

      public void setObj(ManagedObjectReference obj) {
         this.obj = obj;
      }

      public DynamicProperty[] getPropSet() {
         return propSet;
      }

      public void setPropSet(DynamicProperty[] propSet) {
         this.propSet = propSet;
      }

      public MissingProperty[] getMissingSet() {
         return missingSet;
      }

      public void setMissingSet(MissingProperty[] missingSet) {
         this.missingSet = missingSet;
      }
   }

   class MissingProperty implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public String path;
      public MethodFault fault;

      public MissingProperty() {
      }

      public MissingProperty(String path, MethodFault fault) {
         this.path = path;
         this.fault = fault;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public MethodFault getFault() {
         return fault;
      }

      public void setFault(MethodFault fault) {
         this.fault = fault;
      }
   }

   class ObjectUpdate implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public enum Kind { modify, enter, leave }

      public Kind kind;
      public ManagedObjectReference obj;
      public Change[] changeSet;
      public MissingProperty[] missingSet;

      public ObjectUpdate() {
      }

      public ObjectUpdate(Kind kind, ManagedObjectReference obj, Change[] changeSet, MissingProperty[] missingSet) {
         this.kind = kind;
         this.obj = obj;
         this.changeSet = changeSet;
         this.missingSet = missingSet;
      }

      public Kind getKind() {
         return kind;
      }

      public void setKind(Kind kind) {
         this.kind = kind;
      }

      public ManagedObjectReference getObj() {
         return obj;
      }

      public void setObj(ManagedObjectReference obj) {
         this.obj = obj;
      }

      public Change[] getChangeSet() {
         return changeSet;
      }

      public void setChangeSet(Change[] changeSet) {
         this.changeSet = changeSet;
      }

      public MissingProperty[] getMissingSet() {
         return missingSet;
      }

      public void setMissingSet(MissingProperty[] missingSet) {
         this.missingSet = missingSet;
      }
   }

   class Change implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public enum Op { add, remove, assign, indirectRemove }

      public String name;
      public Op op;
      public Object val;

      public Change() {
      }

      public Change(String name, Op op, Object val) {
         this.name = name;
         this.op = op;
         this.val = val;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Op getOp() {
         return op;
      }

      public void setOp(Op op) {
         this.op = op;
      }

      public Object getVal() {
         return val;
      }

      public void setVal(Object val) {
         this.val = val;
      }
   }

   class UpdateSet implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public String version;
      public FilterUpdate[] filterSet;
      public Boolean truncated;

      public UpdateSet() {
      }

      public UpdateSet(String version, FilterUpdate[] filterSet, Boolean truncated) {
         this.version = version;
         this.filterSet = filterSet;
         this.truncated = truncated;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public FilterUpdate[] getFilterSet() {
         return filterSet;
      }

      public void setFilterSet(FilterUpdate[] filterSet) {
         this.filterSet = filterSet;
      }

      public Boolean getTruncated() {
         return truncated;
      }

      public Boolean isTruncated() {
         return truncated;
      }

      public void setTruncated(Boolean truncated) {
         this.truncated = truncated;
      }
   }

   class FilterUpdate implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference filter;
      public ObjectUpdate[] objectSet;
      public MissingProperty[] missingSet;

      public FilterUpdate() {
      }

      public FilterUpdate(ManagedObjectReference filter, ObjectUpdate[] objectSet, MissingProperty[] missingSet) {
         this.filter = filter;
         this.objectSet = objectSet;
         this.missingSet = missingSet;
      }

      public ManagedObjectReference getFilter() {
         return filter;
      }

      public void setFilter(ManagedObjectReference filter) {
         this.filter = filter;
      }

      public ObjectUpdate[] getObjectSet() {
         return objectSet;
      }

      public void setObjectSet(ObjectUpdate[] objectSet) {
         this.objectSet = objectSet;
      }

      public MissingProperty[] getMissingSet() {
         return missingSet;
      }

      public void setMissingSet(MissingProperty[] missingSet) {
         this.missingSet = missingSet;
      }
   }

   class WaitOptions implements java.io.Serializable {
      private static final long serialVersionUID = 1L;

      public Integer maxWaitSeconds;
      public Integer maxObjectUpdates;

      public WaitOptions() {
      }

      public WaitOptions(Integer maxWaitSeconds, Integer maxObjectUpdates) {
         this.maxWaitSeconds = maxWaitSeconds;
         this.maxObjectUpdates = maxObjectUpdates;
      }

      public Integer getMaxWaitSeconds() {
         return maxWaitSeconds;
      }

      public void setMaxWaitSeconds(Integer maxWaitSeconds) {
         this.maxWaitSeconds = maxWaitSeconds;
      }

      public Integer getMaxObjectUpdates() {
         return maxObjectUpdates;
      }

      public void setMaxObjectUpdates(Integer maxObjectUpdates) {
         this.maxObjectUpdates = maxObjectUpdates;
      }
   }
}
