/*
 * Builds Property Collector filter specs and runs property retrievals against a server, returning
 * values and failures in a per-object result. Requested property paths are first checked against
 * the VMODL type map, so paths a type does not define are dropped before any request is sent. The
 * retrieve methods group objects or specs by server GUID and create one RetrievePropertiesTask for
 * each group whose session is alive. A single task runs on the calling thread and several go to
 * the shared executor, after which every task's ObjectContent list is merged into a PcResultImpl.
 * Objects absent from the merged contents are marked ManagedObjectNotFound, and readers of the
 * result see server-wide errors before object or property errors.
 */
package com.vmware.hms.o11n.util.pcutil;

import com.vmware.hms.o11n.HmsPluginVmodlContext;
import com.vmware.hms.o11n.connection.IServer;
import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.exception.ExceptionsDecorator;
import com.vmware.hms.o11n.util.MixedUtil;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlType.Kind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PCUtil {

   /**
    * Path segment that hasProperty accepts after an array-typed step; it must be the final
    * segment, so "devices.length" passes but "devices.length.x" does not.
    */
   private static final String ARRAY_LENGTH_TAG = "length";

   private static final String NAME = "name";

   private static final ExecutorService EXECUTOR;
   private static final RetrieveOptions RETRIEVE_OPTIONS;
   static {
      // Shared by every retrieve call, but used only when a call creates zero or several tasks.
      EXECUTOR = ExecutorUtil.getExecutor();
      // RetrievePropertiesTask.run follows the returned token to fetch any objects beyond this
      // page size.
      RETRIEVE_OPTIONS = new RetrieveOptions(100); // Allow up to 100 objects in result
   }

   private final static Logger LOGGER = LoggerFactory
         .getLogger(PCUtil.class);

   /**
    * Returns null for any server that is not an IVcServer; every caller in this class passes an
    * IVcServer, so the reference comes from its service instance content.
    */
   public static ManagedObjectReference getPropertyCollectorRef(IServer server){
      ManagedObjectReference pcMoRef = null;
      if (server instanceof IVcServer) {
         pcMoRef = ((IVcServer) server).getServiceInstanceContent().getPropertyCollector();
      }
      return pcMoRef;
   }

   /**
    * Creates a FilterSpec that includes relevant properties for the provided
    * {@code ManagedObjectReference}.
    *
    * @param moRef
    *           The ManagedObjectReference
    * @param properties
    *           Any properties to include in the spec
    * @return a new {@code PropertyCollector.FilterSpec}
    */
   public static FilterSpec createFilterSpec(final ManagedObjectReference moRef, String... properties) {
      Validate.notNull(moRef, "moRef");
      Validate.notEmpty(properties, "properties");
      // Wraps the single reference in a list so that the server check and per-type grouping of the
      // collection overload apply unchanged.
      return createFilterSpec(Arrays.asList(moRef), properties);
   }

   /**
    * Create FilterSpec for multiple ManagedObjects, which belong to the same server.
    *
    * @param moRefs
    * 			collection of ManagedObjectReferences.
    * @param properties
    * 			the list of properties. If property doesn't exist in the server version of the ManagedObject - it will not be added to the result.
    * @return a new {@code PropertyCollector.FilterSpec}
    */
   public static FilterSpec createFilterSpec(Collection<ManagedObjectReference> moRefs, String... properties) {
      Validate.notEmpty(moRefs, "moRefs");
      Validate.notEmpty(properties, "properties");
      Map<String, List<ManagedObjectReference>> guidToMoRefMap = IndexUtils.indexBy(moRefs,
            ManagedObjectReference::getServerGuid);
      // All objects in one FilterSpec must be on the same server, so references with differing
      // getServerGuid values are rejected; two objects from GUID A and one from GUID B throw here.
      if (guidToMoRefMap.size() > 1) {
         throw new IllegalArgumentException("The ManagedObjects in 'moRefs' argument belong to more than 1 server.");
      }
      // One ObjectSpec per reference, with skip left unset, so getMoRefsFromSpec would count every
      // one of them as requested.
      Collection<ObjectSpec> objSpecs = CollectionUtils.collect(moRefs, new Transformer() {

         @Override
         public Object transform(Object input) {
            ManagedObjectReference moref = (ManagedObjectReference)input;
            ObjectSpec spec = new ObjectSpec();
            spec.obj = moref;
            return spec;
         }
      });
      // One PropertySpec per distinct type, each listing only the paths that type defines:
      // references of types A, A and B with paths "name" and "x.y", where B has no x, give an A
      // spec with both paths and a B spec with only "name".
      Map<String, List<ManagedObjectReference>> typeToMoRefMap = IndexUtils.indexBy(moRefs,
            ManagedObjectReference::getType);
      List<PropertySpec> propSpecs = new LinkedList<>();
      for (String type : typeToMoRefMap.keySet()) {
         PropertySpec propSpec = new PropertySpec();
         // getTypeName throws IllegalArgumentException when the type string is not in the VMODL
         // type map.
         propSpec.type = getTypeName(type);
         // A type that supports none of the paths still gets a PropertySpec, with an empty
         // pathSet.
         propSpec.pathSet = PCUtil.getRelevantProperties(type, properties);
         propSpecs.add(propSpec);
      }

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.objectSet = objSpecs.toArray(new ObjectSpec[0]);
      filterSpec.propSet = propSpecs.toArray(new PropertySpec[0]);
      // References that still come back without an ObjectContent are later given a
      // ManagedObjectNotFound error by addMonfErrors.
      filterSpec.reportMissingObjectsInResults = true;
      return filterSpec;
   }

   /**
    * Create FilterSpec for the given ObjectSpec with the given PropertySpec-s
    * @param objSpec
    * 			the objSpec.
    * @param props
    * 			Array of PropertySpec-s.
    * @return a new {@code PropertyCollector.FilterSpec}
    */
   public static FilterSpec createFilterSpec(PropertyCollector.ObjectSpec objSpec, PropertyCollector.PropertySpec... props) {
      Validate.notNull(objSpec, "objSpec");
      return createFilterSpec(Arrays.asList(objSpec), props);
   }

   /**
    * Create FilterSpec with ObjectSpec-s taken from the given collection and the given PropertySpec-s.
    * @param objSpec
    * 			ObjectSpec-s.
    * @param props
    * 			array of PropertySpec-s.
    * @return a new {@code PropertyCollector.FilterSpec}
    */
   public static FilterSpec createFilterSpec(Collection<PropertyCollector.ObjectSpec> objSpec, PropertyCollector.PropertySpec... props) {
      // Unlike the reference-based overload, the PropertySpecs are used exactly as given: there is
      // no single-server check and no filtering of paths against the type map.
      Validate.notEmpty(objSpec, "objSpec");
      Validate.notEmpty(props, "props");

      FilterSpec spec = new FilterSpec();
      spec.reportMissingObjectsInResults = true;
      spec.objectSet = objSpec.toArray(new PropertyCollector.ObjectSpec[0]);
      // The caller's array is stored directly, not copied, so later changes to it alter the spec.
      spec.propSet = props;
      return spec;
   }

   /**
    * Create PropertySpec based on the following parameters:
    * @param type - String, that defines ManagedObject type name.
    * @param props - Array of properties.
    * @return a new {@code PropertyCollector.PropertySpec}
    */
   public static PropertySpec createPropertySpec(String type, String... props) {
      Validate.notEmpty(type, "type");
      // The paths are not checked against the type here, unlike createFilterSpec for references;
      // only the type name must be known, or getTypeName throws.
      return new PropertySpec(PCUtil.getTypeName(type), null, props);
   }

   /**
    * Method for retrieving all properties for the given type.
    * @param wsdlType
    * 			the wsdl.
    * @return Set<String> of properties (empty or not empty)
    */
   public static Set<String> getAllProperties(String wsdlType) {
      Validate.notEmpty(wsdlType, "wsdlType");
      VmodlType vmodlType = HmsPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(wsdlType);
      Validate.notNull(vmodlType, wsdlType + " not found in VmodlTypeMap.");
      // Only managed object types carry managed properties, so data objects and other kinds are
      // rejected rather than yielding an empty set.
      if (vmodlType.getKind() != Kind.MANAGED_OBJECT) {
         throw new IllegalArgumentException(wsdlType + " is not ManagedObject.");
      }
      ManagedProperty[] props = ((ManagedObjectType)vmodlType).getManagedProperties();
      // Only the names are kept; the set is empty only when the type declares no managed
      // properties.
      Set<String> result = new HashSet<String>();
      for (ManagedProperty prop : props) {
         result.add(prop.getName());
      }
      return result;
   }

  /**
   * Returns array of relevant properties for the given type.
   * As the method is meant to support different VC versions - for each property
   * that being checked, if property doesn't exist in the server version of the
   * ManagedObject - it will not be added to the result.
   *
   * @param wsdlType
   *           represents a VIM type
   * @param props
   *           properties to check
   * @return Array of relevant properties.
   */
   public static String[] getRelevantProperties(String wsdlType, String[] props) {
      Validate.notEmpty(wsdlType, "wsdlType");
      Validate.notEmpty(props, "props");
      // Remove namespace
      int colonIndex = wsdlType.indexOf(':');
      // Strips everything up to the first colon, so "ns:Folder" is looked up as "Folder"; a name
      // with no colon is used as is.
      if (colonIndex != -1) {
         wsdlType = wsdlType.substring(colonIndex + 1);
      }

      VmodlType moRefType = HmsPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(wsdlType);
      Validate.notNull(moRefType, wsdlType + " not found in VmodlTypeMap.");

      // Keeps the caller's order and drops unsupported paths silently, since hasProperty only
      // logs; the array is empty when no path is supported.
      List<String> result = new LinkedList<>();
      for (String prop : props) {
         if (hasProperty(moRefType, prop)) {
            result.add(prop);
         }
      }
      return result.toArray(new String[0]);
   }

   /**
    * Method which return {@code ManagedProperty} for the given WSDL Type and Property Name.
    * If the WSDL Type is not found or is not a ManagedObject type - IllegalArgumentException is thrown.
    *
    * @param wsdlType
    * 			The VMODL service name, e.g. - Folder.
    * @param prop
    * 			the Property Name, e.g. name.
    * @return {@code ManagedProperty}.
    */
   public static ManagedProperty getManagedProperty(String wsdlType, String prop) {
      Validate.notEmpty(wsdlType, "wsdlType");
      Validate.notEmpty(prop, "prop");
      VmodlType moRefType = HmsPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(wsdlType);
      Validate.notNull(moRefType, wsdlType + " not found in VmodlTypeMap.");
      // No namespace prefix is removed before this lookup, unlike getRelevantProperties.
      if (moRefType.getKind() != Kind.MANAGED_OBJECT) {
         throw new IllegalArgumentException(wsdlType + " is not ManagedObjectType.");
      }

      return ((ManagedObjectType) moRefType).getManagedProperty(prop);
   }

   /**
    * Check whether specified vmodl type has given property/nested property.
    * @param vmodlType - type to check
    * @param prop - property/nested property
    * @return true if specified type has given property/nested property
    */
   private static boolean hasProperty(VmodlType vmodlType, String prop) {
      // String.split drops trailing empty segments, so "a.b." would otherwise be checked as "a.b"
      // and accepted; it is rejected here instead.
      if (prop.endsWith(".")) {
         LOGGER.warn("Property cannot end with a dot - [{}].", prop);
         return false;
      }
      String[] nestedProps = prop.split("\\.");
      // Walks the path one segment at a time, replacing vmodlType with the type of the field just
      // found, so "a.b.c" looks up a on the starting type, b on a's type and c on b's type.
      for (int i = 0; i < nestedProps.length; i++) {
         String current = nestedProps[i];
         // Once a step has reached an array type, the next segment can only be the length tag, and
         // only as the last segment; any other segment, or anything after length, makes the path
         // unsupported.
         if (vmodlType.getKind() == Kind.ARRAY) {
            if (current.equals(ARRAY_LENGTH_TAG)) {
               if (i == nestedProps.length - 1) {
                  return true;
               }
               return false;
            } else {
               LOGGER.warn("Nested property [{}] for array of '{}' is not supported",
                     current, ((VmodlArrayType)vmodlType).getComponentType());
               return false;
            }
         }

         // getVmodlProperty returns null for kinds other than data and managed objects, so in
         // "name.x", where name's type is neither, the walk also ends with false.
         VmodlField managedProperty = getVmodlProperty(vmodlType, current);
         if (managedProperty == null) {
            LOGGER.debug("Property '{}' is not relevant for type '{}'.",
                  current, vmodlType);
            return false;
         }
         vmodlType = managedProperty.getType();
      }
      // Reached only when every segment resolved, which includes a single-segment path naming a
      // known property.
      return true;
   }

   /**
    * Method which returns the VmodlField for DataObject or ManagedObject type, based on the propertyName.
    * @param vmodlType
    * 			the Vmodl Type.
    * @param prop
    * 			the property Name.
    * @return the VmodlField object.
    */
   public static VmodlField getVmodlProperty(VmodlType vmodlType, String prop) {
      Validate.notNull(vmodlType, "vmodlType");
      Validate.notNull(prop, "prop");
      // Data objects expose plain properties and managed objects expose managed properties; both
      // come back as VmodlField, so hasProperty can step through either kind.
      switch (vmodlType.getKind()) {
      case DATA_OBJECT: {
         return ((DataObjectType)vmodlType).getProperty(prop);
      }
      case MANAGED_OBJECT: {
         return ((ManagedObjectType)vmodlType).getManagedProperty(prop);
      }
      default: {
         LOGGER.warn("The type '{}' found while processing [{}] property is unhandled.",vmodlType, prop);
         // Null instead of an exception lets hasProperty treat the path as unsupported and carry
         // on with the remaining paths.
         return null;
      }
      }
   }

   /**
    * The method for retrieving VmodlType by the service name.
    * @param wsdlType
    * 			the service name.
    * @return the TypeName.
    */
   public static TypeName getTypeName(String wsdlType) {
      Validate.notNull(wsdlType, "wsdlType");
      // The name is looked up exactly as given, with no namespace stripping.
      VmodlType type = HmsPluginVmodlContext.getContext().getVmodlTypeMap()
            .getVmodlType(wsdlType);

      if (type == null) {
         throw new IllegalArgumentException("Unknown vmodl type: " + wsdlType);
      }
      return new TypeNameImpl(type);
   }
   /**
    * Retrieve a set of properties for a single moRef.
    * @param moRef
    * 			ManagedObjectReference.
    * @param server
    * 			IVcServer.
    * @param properties
    * 			array of properties.
    * @return PcResult
    */
   public static PcResult retrieveProperties(IVcServer server, ManagedObjectReference moRef, String... properties) {
      Validate.notNull(moRef, "moRef");
      // A set of one, so the multi-object path, with its server grouping and missing-object
      // handling, also serves the single case.
      return retrieveProperties(server, new HashSet<ManagedObjectReference>(Arrays.asList(moRef)), properties);
   }

   /**
    * Retrieve a set of properties for multiple object (potentially of different type).
    * The properties shall be valid for the type, otherwise - this property will be missing in the result.
    * @param server
    * 			IVcServer.
    * @param moRefs
    * 			ManagedObjectReference set.
    * @param properties
    * 			array of properties.
    * @return PcResult
    */
   public static PcResult retrieveProperties(IVcServer server, Set<ManagedObjectReference>moRefs, String... properties) {
      Validate.notNull(server, "server");
      Validate.notEmpty(moRefs, "moRefs array is either null or empty.");
      Validate.notEmpty(properties, "properties array is either null or empty.");
      // Each GUID group becomes one FilterSpec and one task.
      Map<String, List<ManagedObjectReference>> serverGuidToMoRefMap = IndexUtils.indexBy(
            moRefs, ManagedObjectReference::getServerGuid);
      PcResultImpl result = new PcResultImpl(moRefs);
      List<RetrievePropertiesTask> retrievePropertiesTasks = new ArrayList<>(serverGuidToMoRefMap.size());
      for (Entry<String, List<ManagedObjectReference>> entry : serverGuidToMoRefMap.entrySet()) {
         String guid = entry.getKey();
         LOGGER.trace("Start retrieveProperties task for '{}'.", guid);
         // The session check is made once per group against the same server object; a dead session
         // records a general error under that group's GUID, and getProperty then reports it for
         // every reference with that GUID.
         if (!server.isServerSessionAlive()) {
            LOGGER.warn("No connection to server at: [{}]", server.getServerUri());
            result.addGeneralError(guid, ExceptionsDecorator.getRuntimeException(
                  "No connection to server at: [{}]", server.getServerUri()));
         } else {
            Collection<ManagedObjectReference> moRefsForGuid = entry.getValue();
            PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(moRefsForGuid, properties);
            // The task keeps the server's own GUID, which getResultsFromTasks uses as the key for
            // any error the task raises.
            RetrievePropertiesTask retrievePropertiesTask = new RetrievePropertiesTask(server, filterSpec);
            retrievePropertiesTasks.add(retrievePropertiesTask);
         }
      }
      // A single task runs on the calling thread, avoiding an executor hand-off; zero or several
      // are submitted, so when every session is dead nothing runs and only general errors and
      // missing-object marks end up in the result.
      if (retrievePropertiesTasks.size() != 1) {
         for (RetrievePropertiesTask task : retrievePropertiesTasks) {
            EXECUTOR.submit(task);
         }
      } else {
         retrievePropertiesTasks.get(0).run();
      }
      List<ObjectContent> resultsFromAllTasks = new LinkedList<>();
      // Turns task failures into general errors and gathers the ObjectContent lists of the tasks
      // that succeeded.
      getResultsFromTasks(result, retrievePropertiesTasks, resultsFromAllTasks);
      // The returned set of references that came back is compared with the requested set; a
      // reference with no ObjectContent, such as one whose task failed, is marked
      // ManagedObjectNotFound, though getProperty reports a general error first.
      Set<ManagedObjectReference> moRefsInResult =  processResults(resultsFromAllTasks, result);
      addMonfErrors(moRefsInResult, result);
      return result;
   }

   /**
    * Retrieve properties by using different FilterSpecs. The objects of each FilterSpec shall belong to a single server.
    * @param server
    * 			IVcServer.
    * @param specs
    * 			specs.
    * @return PcResult.
    */
   public static PcResult retrieveProperties(IVcServer server, final FilterSpec... specs) {
      Validate.notNull(server, "server");
      Validate.notEmpty(specs, "specs");

      // Each spec must target one server; a spec spanning two servers throws before anything is
      // sent.
      Map<String, Collection<FilterSpec>> specsByServer = getSpecsByServer(specs);
      // The initial set excludes ObjectSpecs whose skip flag is true, so such objects are never
      // marked missing.
      PcResultImpl result = new PcResultImpl(getMoRefsFromSpec(specs));
      List<RetrievePropertiesTask> retrievePropertiesTasks = new ArrayList<>(specsByServer.size());
      for (Entry<String, Collection<FilterSpec>> entry : specsByServer.entrySet()) {
         String guid = entry.getKey();
         Collection<FilterSpec> filterSpecs = entry.getValue();

         LOGGER.trace("Start retrieveProperties task for '{}'.", guid);
         if (!server.isServerSessionAlive()) {
            LOGGER.warn("No connection to server at: [{}]", server.getServerUri());
            result.addGeneralError(guid, ExceptionsDecorator.getRuntimeException(
                  "No connection to server at: [{}]", server.getServerUri()));
         } else {
            // All specs for one GUID go to the same task and are sent together in one
            // retrievePropertiesEx call.
            RetrievePropertiesTask task = new RetrievePropertiesTask(server, filterSpecs);
            retrievePropertiesTasks.add(task);
         }
       }
      if (retrievePropertiesTasks.size() != 1) {
         for (RetrievePropertiesTask task : retrievePropertiesTasks) {
            EXECUTOR.submit(task);
         }
      } else {
         retrievePropertiesTasks.get(0).run();
      }
      List<ObjectContent> resultsFromAllTasks = new LinkedList<>();
      getResultsFromTasks(result, retrievePropertiesTasks, resultsFromAllTasks);
      // Unlike processResults, adds returned objects that were not in the initial set before
      // recording their values.
      Set<ManagedObjectReference> moRefsInResult = processFilterResults(resultsFromAllTasks, result);
      addMonfErrors(moRefsInResult, result);
      return result;
   }

   /**
    * A task with a non-null getError becomes a general error keyed by its GUID and its contents
    * are left out; otherwise its ObjectContent list is appended. A later error for the same GUID
    * replaces an earlier one.
    */
   private static void getResultsFromTasks(PcResultImpl result,
         List<RetrievePropertiesTask> retrievePropertiesTasks,
         List<ObjectContent> resultsFromAllTasks) {
      for (RetrievePropertiesTask task : retrievePropertiesTasks) {
         Exception ex = task.getError();
         if (ex != null) {
            LOGGER.error("Failed to retrieve properties from '{}'. Reason: {}.", task.getGuid(), ex.getMessage());
            result.addGeneralError(task.getGuid(), ex);
         } else {
            resultsFromAllTasks.addAll(task.get());
         }
      }
   }

   // simple methods for easy usage.
   /**
    * Retrieve one defined property for ManagedObject.
    * Cast to T by default.
    * @param server - IVcServer Instance
    * @param moRef - ManagedObjectReference
    * @param property - property name
    * @return Return Value Object
    * @param <T> return type
    */
   @SuppressWarnings("unchecked")
   public static <T> T retrieveProperty(IVcServer server, ManagedObjectReference moRef, String property) {
      // Errors recorded for the server, the object or the property are raised by getProperty as
      // PcResultException; the unchecked cast means a wrong T fails only where the caller uses the
      // value.
      PcResult pcResult = retrieveProperties(server, moRef, property);
      return (T)pcResult.getProperty(moRef, property);
   }

   /*
    * Helper method
    */

   /**
    * This method returns the following map: Server GuidToFilterSpecs
    */
   private static Map<String, Collection<FilterSpec>> getSpecsByServer(FilterSpec...specs) {
      // Keyed by server GUID; specs for the same GUID keep their input order within one list.
      Map<String, Collection<FilterSpec>> serverGuidToFilterSpecsMap = new Hashtable<>(specs.length);
      for (FilterSpec spec : specs) {
         Map<String, List<ObjectSpec>> serverGuidToMoRefMap = IndexUtils.indexBy(
               Arrays.asList(spec.objectSet), value -> value.obj.getServerGuid());
         // Each spec's objects are indexed by server GUID to prove they share one server; an empty
         // objectSet leaves the map empty and next() below throws NoSuchElementException, so every
         // spec needs at least one object.
         if (serverGuidToMoRefMap.size() > 1) {
            throw new IllegalArgumentException(
                  "The ManagedObjects in 'spec.objectSet' belong to more than 1 server.");
         }
         String guid = serverGuidToMoRefMap.keySet().iterator().next();
         Collection<FilterSpec> specsForServer = serverGuidToFilterSpecsMap
               .get(guid);
         if (specsForServer == null) {
            specsForServer = new ArrayList<>(Arrays.asList(spec));
            serverGuidToFilterSpecsMap.put(guid, specsForServer);
         } else {
            specsForServer.add(spec);
         }
      }
      return serverGuidToFilterSpecsMap;
   }

   private static Collection<ManagedObjectReference> getMoRefsFromSpec(
         FilterSpec spec) {
      // Keeps objects whose skip flag is null or false, treating a null flag as not skipped.
      Set<ManagedObjectReference> moRefs = new HashSet<ManagedObjectReference>();
      for (ObjectSpec objSpec : spec.objectSet) {
         if (objSpec.skip == null || !objSpec.skip) {
            moRefs.add(objSpec.obj);
         }
      }
      return moRefs;
   }

   private static Collection<ManagedObjectReference> getMoRefsFromSpec(
         FilterSpec... specs) {
      // Merged through a set, so an object named in two specs appears once.
      Set<ManagedObjectReference> moRefs = new HashSet<ManagedObjectReference>();
      for (FilterSpec spec : specs) {
         moRefs.addAll(getMoRefsFromSpec(spec));
      }
      return moRefs;
   }

   private static Set<ManagedObjectReference> processResults(List<ObjectContent> objects, PcResultImpl result) {
      // The set of returned objects is what addMonfErrors checks the requested set against.
      Set<ManagedObjectReference> moRefsInResult = new HashSet<>();
      for (ObjectContent content : objects) {
         moRefsInResult.add(content.obj);
         if (content.missingSet != null) {
            for (MissingProperty missingProp : content.missingSet) {
               LOGGER.warn("Adding missing property for [{}]. Property '{}'. Reason: {}.", content.obj, missingProp.path, missingProp.fault);
               // Each missing path is stored with its fault, so getProperty for that path throws
               // instead of returning a value.
               result.addPropertyError(content.obj, missingProp.path,
                     missingProp.fault);
            }
         }
         cycleDynamicProperties(result, content);
      }
      return moRefsInResult;
   }

   private static Set<ManagedObjectReference> processFilterResults(List<ObjectContent> objects, PcResultImpl result) {
      Set<ManagedObjectReference> moRefsInResult = new HashSet<>();
      for (ObjectContent content : objects) {
         moRefsInResult.add(content.obj);
         // For retrieveProperties variant, the MoRefs that will be added - won't
         // be passed in the constructor.
         if (!result.getMoRefs().contains(content.obj)){
            // Added before any property is recorded, because addPropertyError and addPropertyValue
            // reject objects that are not in the result's set.
            result.addMoRef(content.obj);
         }
         if (content.missingSet != null) {
            for (MissingProperty missingProp : content.missingSet) {
               LOGGER.warn("Adding missing property for [{}]. Property '{}'. Reason: {}.", content.obj, missingProp.path, missingProp.fault);
               result.addPropertyError(content.obj, missingProp.path,
                     missingProp.fault);
            }
         }
         cycleDynamicProperties(result, content);
      }
      return moRefsInResult;
   }

   /**
    * Copies each returned property into the result under its path name, storing the value as
    * returned, null included.
    */
   private static void cycleDynamicProperties(PcResultImpl result, ObjectContent content) {
      if (content.propSet != null) {
         for(DynamicProperty prop : content.propSet) {
            Object value = prop.getVal();

            // The assumption is that the only field that needs
            // escaping is "name"
             if (NAME.equals(prop.getName())) {
                 // Only a path exactly equal to "name" is unescaped; a nested path such as
                 // "parent.name" keeps its escaped form.
                 value = MixedUtil.unescapeVimEntityNameSpecialChars((String) value);
             }
             result.addPropertyValue(content.obj, prop.getName(), value);
         }
      }
   }

   /**
    * Any reference in the result's set that produced no ObjectContent gets a
    * ManagedObjectNotFound; getProperty raises it unless a general error for the same GUID exists,
    * which takes precedence.
    */
   private static void addMonfErrors(Set<ManagedObjectReference> moRefsInResult, PcResultImpl result) {
      for (ManagedObjectReference mor : result.getMoRefs()) {
         if (!moRefsInResult.contains(mor)) {
            LOGGER.warn("Adding MONF for [{}].", mor);
            result.addMoRefError(mor, new ManagedObjectNotFound(mor));
         }
      }
   }

   /**
    * Task that does the retrieveProperties operation on 1 server.
    */
   public static class RetrievePropertiesTask extends OperationWaiter<List<ObjectContent>> implements Runnable {
      private final IVcServer _server;
      /**
       * Copied from the given collection, so later changes to that collection do not reach the
       * task.
       */
      private final FilterSpec[] _specs;
      /**
       * Taken from the server rather than from the grouping key, and used as the key for the
       * task's error.
       */
      private final String _guid;

      RetrievePropertiesTask(IVcServer server, FilterSpec spec) {
         // Single-spec form, used by the reference-based retrieveProperties.
         this(server, Arrays.asList(spec));
      }

      RetrievePropertiesTask(IVcServer server, Collection<FilterSpec> specs) {
         Validate.notNull(server, "service");
         Validate.notEmpty(specs, "specs");
         this._server = server;
         this._specs = specs.toArray(new FilterSpec[0]);
         this._guid = _server.getServerGuid();
      }

      public String getGuid() {
         return _guid;
      }

      public FilterSpec[] getFilterSpec(){
         // Returns the internal array itself, so changes made through it affect a task that has
         // not yet run.
         return _specs;
      }

      @Override
      public void run() {
         // Every exception is captured with setError rather than thrown, so a task run on the
         // executor still hands its outcome to getResultsFromTasks.
         try {
            ManagedObjectReference pcMoRef = getPropertyCollectorRef(_server);

            PropertyCollector pc = _server.createStub(PropertyCollector.class, pcMoRef);
            // All specs go in one call, with RETRIEVE_OPTIONS capping the size of each page.
            RetrieveResult res = pc.retrievePropertiesEx(_specs, RETRIEVE_OPTIONS);
            ArrayList<ObjectContent> objects = new ArrayList<>();
            // A null first result leaves the list empty, so the task succeeds with no contents and
            // every requested object is later marked missing.
            if (res != null) {
               CollectionUtils.addAll(objects, res.objects);
               // A non-null token means more objects remain; each continueRetrievePropertiesEx
               // call fetches the next page, and a null page ends the loop with what has been
               // gathered, so at up to 100 per page, 250 objects take at least three calls.
               while (res.token!=null)
               {
                  res = pc.continueRetrievePropertiesEx(res.token);
                  if (res == null)
                     break;
                  CollectionUtils.addAll(objects, res.objects);
               }
            }

            // Called only after every page is gathered, so the result is never a partial list.
            setResult(objects);
         } catch (Exception ex) {
            setError(ex);
         }
      }
   }

   /**
    * Implementation of the Property Collector Result. It allows the developer to get the managed properties one by one and optionally
    * handle exceptions.
    */
   private static class PcResultImpl implements PcResult {
      /**
       * Server-wide failures by GUID, from dead sessions or failed tasks; they outrank every other
       * error for objects on that server.
       */
      final Map<String, Exception> _guidToError = new HashMap<>();
      /**
       * Objects that may be queried; addMoRefError, addPropertyError, addPropertyValue and
       * getProperty reject any object outside this set.
       */
      final Set<ManagedObjectReference> _moRefs = new HashSet<>();
      /**
       * Returned values per object, keyed by property path.
       */
      final Map<ManagedObjectReference, Map<String, Object>> _moRefToProps = new HashMap<>();
      /**
       * Faults for paths the collector reported missing, per object and path.
       */
      final Map<ManagedObjectReference, Map<String, Exception>> _moRefToMissingProps = new HashMap<>();
      /**
       * Object-level errors, filled by addMonfErrors with ManagedObjectNotFound.
       */
      final Map<ManagedObjectReference, Exception> _moRefToError = new HashMap<>();

      public PcResultImpl(Collection<ManagedObjectReference> moRefs) {
         // Null is rejected, while an empty collection is accepted and leaves the set empty.
         Validate.notNull(moRefs, "moRefs");
         // allow empty list
         if (!moRefs.isEmpty()) {
            _moRefs.addAll(moRefs);
         }
      }

      public void addMoRef(ManagedObjectReference moRef) {
         Validate.notNull(moRef, "moRef");
         _moRefs.add(moRef);
      }

      public void addGeneralError(String guid, Exception ex){
         Validate.notEmpty(guid, "guid");
         Validate.notNull(ex, "ex");
         // A second error for the same GUID replaces the first.
         _guidToError.put(guid, ex);
      }

      public void addMoRefError(ManagedObjectReference moRef, Exception ex){
         Validate.notNull(moRef, "moRef");
         Validate.notNull(ex, "ex");
         Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");
         _moRefToError.put(moRef, ex);
      }

      public void addPropertyError(ManagedObjectReference moRef, String propName, Exception ex){
         Validate.notNull(moRef, "moRef");
         Validate.notEmpty(propName, "propName");
         Validate.notNull(ex, "ex");
         Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");
         Map<String, Exception> propErrorMap = _moRefToMissingProps.get(moRef);
         if (propErrorMap == null) {
            propErrorMap = new HashMap<>();
            _moRefToMissingProps.put(moRef, propErrorMap);
         }
         // A repeated path for the same object overwrites the earlier fault.
         propErrorMap.put(propName, ex);
      }

      public void addPropertyValue(ManagedObjectReference moRef, String propName, Object value){
         Validate.notNull(moRef, "moRef");
         Validate.notEmpty(propName, "propName");
         Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");
         Map<String, Object> propValueMap = _moRefToProps.get(moRef);
         if (propValueMap == null) {
            propValueMap = new HashMap<>();
            _moRefToProps.put(moRef, propValueMap);
         }
         // Null values are stored; a repeated path overwrites the earlier value.
         propValueMap.put(propName, value);
      }

      @Override
      public Collection<ManagedObjectReference> getMoRefs(){
         // Returns the live set, which processFilterResults and addMonfErrors read and addMoRef
         // grows.
         return _moRefs;
      }

      @SuppressWarnings("unchecked")
      @Override
      public <T> T getProperty(ManagedObjectReference moRef, String propName){
         Validate.notNull(moRef, "moRef");
         Validate.notEmpty(propName, "propName");
         Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");
         // Errors are checked from widest to narrowest: a GUID or object error, then a fault for
         // this path, then the stored value; with a general error for the object's GUID, every
         // path throws even if values were recorded.
         Exception moRefError = getMoRefError(moRef);
         if (moRefError != null) {
            throw new PcResult.PcResultException(moRef, moRefError);
         }
         Map<String, Exception> missingPropMap = _moRefToMissingProps.get(moRef);
         if (missingPropMap != null) {
            Exception missingPropError = missingPropMap.get(propName);
            if (missingPropError != null) {
               throw new PcResult.PcResultException(moRef, propName, missingPropError);
            }
         }

         // Yields null when this path has no entry among the object's stored values.
         Map<String, Object> propValueMap = _moRefToProps.get(moRef);
         return propValueMap != null ? (T) propValueMap.get(propName) : null;
      }

      @Override
      public Exception getErrorForGuid(String guid){
         // Null when the GUID had no dead session or failed task.
         return _guidToError.get(guid);
      }

      private Exception getMoRefError(ManagedObjectReference moRef){
         // The GUID lookup comes first, so a server-wide error hides a ManagedObjectNotFound for
         // the same object.
         Exception ex = _guidToError.get(moRef.getServerGuid());
         return ex != null ? ex : _moRefToError.get(moRef);
      }
   }
}
