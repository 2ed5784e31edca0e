/* Stand-in host program (see HostStandIn): the VC's property collector over the served objects. A
 * filter spec selects objects from its object specs, following traversal specs (by type and
 * property path, named selection specs by name) through the references the properties hold; the
 * property specs whose type fits an object name the paths read. Results are paged by maxObjects.
 * Filters belong to the caller's session; waitForUpdatesEx reports what changed in the objects and
 * values a filter selects since the version the caller last saw, waiting for a change up to
 * maxWaitSeconds. The replication server has one of its own, over its objects (see Source). */
package com.vmware.vim.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.UpdateSet;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.WaitOptions;
import com.vmware.vim.vmomi.core.impl.JsonCodec;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class PropertyCollectorStandIn {
   private static final String FILTERS = "standin.propertyFilters";
   /**
    * A wait with no maxWaitSeconds ends after at most fifteen minutes and then returns null,
    * unlike vCenter, which keeps waiting until something changes.
    */
   private static final long LONGEST_WAIT_MILLIS = TimeUnit.MINUTES.toMillis(15);

   private final Source vc;
   private final Map<String, List<ObjectContent>> pages = new ConcurrentHashMap<>();
   private final AtomicLong filterIds = new AtomicLong();

   /** The served objects a collector reads: the VC's, or those of the replication server. */
   interface Source {
      /** The type of a served object, or null. */
      String typeOf(String id);

      /** A property of a served object; null when it has none. */
      Object property(String id, String path);

      /** The top-level property names of a served object. */
      List<String> propertyNames(String id);

      /** Counts the changes of the served objects (and wakes the waiting collectors). */
      Inventory getInventory();
   }

   PropertyCollectorStandIn(Source vc) {
      this.vc = vc;
   }

   /** One filter of a session and what it last reported (object id -> path -> encoded value). */
   static final class Filter {
      final ManagedObjectReference ref;
      final FilterSpec spec;
      /** The session's count of created filters when this one was made. */
      final long seq;
      Map<String, Map<String, JsonNode>> reported = new LinkedHashMap<>();

      Filter(ManagedObjectReference ref, FilterSpec spec, long seq) {
         this.ref = ref;
         this.spec = spec;
         this.seq = seq;
      }
   }

   /** The filters of one session, with the version counter of its updates. */
   static final class Filters implements SessionObject {
      final Map<String, Filter> byId = new LinkedHashMap<>();
      long version;
      long created;
      volatile long cancelled;

      @Override
      public void sessionClosed() {
         byId.clear();
      }
   }

   private Filters filters() {
      Activation a = CallPipeline.current();
      Session s = a == null ? null : a.getSession();
      // Without a session, each call gets a new, empty filter set that is then dropped, so a
      // filter created outside a session is never seen again. vCenter instead rejects calls that
      // have no logged-in session.
      if (s == null) {
         return new Filters();
      }
      synchronized (s) {
         SessionObject o = s.getSessionObject(FILTERS);
         if (!(o instanceof Filters)) {
            o = new Filters();
            s.putSessionObject(FILTERS, o);
         }
         return (Filters) o;
      }
   }

   // ---- selection -------------------------------------------------------------------------------

   private static void names(SelectionSpec[] specs, Map<String, SelectionSpec> out, Set<SelectionSpec> seen) {
      if (specs == null) {
         return;
      }
      for (SelectionSpec s : specs) {
         if (s == null || !seen.add(s)) {
            continue;
         }
         if (s instanceof TraversalSpec) {
            if (s.name != null) {
               out.put(s.name, s);
            }
            names(((TraversalSpec) s).selectSet, out, seen);
         }
      }
   }

   /** The objects a filter spec selects, in order. */
   List<ManagedObjectReference> select(FilterSpec spec) {
      Map<String, SelectionSpec> named = new HashMap<>();
      Set<SelectionSpec> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
      if (spec.objectSet != null) {
         for (ObjectSpec os : spec.objectSet) {
            names(os.selectSet, named, seen);
         }
      }
      LinkedHashMap<String, ManagedObjectReference> found = new LinkedHashMap<>();
      Set<String> visited = new HashSet<>();
      if (spec.objectSet != null) {
         for (ObjectSpec os : spec.objectSet) {
            if (os.obj == null) {
               continue;
            }
            visit(os.obj, !Boolean.TRUE.equals(os.skip), os.selectSet, named, found, visited);
         }
      }
      return new ArrayList<>(found.values());
   }

   private void visit(ManagedObjectReference ref, boolean include, SelectionSpec[] selectSet,
         Map<String, SelectionSpec> named, Map<String, ManagedObjectReference> found, Set<String> visited) {
      String type = vc.typeOf(ref.getValue());
      if (type == null) {
         return;
      }
      // the object as the caller named it (a caller naming the VC's guid finds it in the answer)
      ManagedObjectReference actual = new ManagedObjectReference(type, ref.getValue(), ref.getServerGuid());
      if (include) {
         found.putIfAbsent(ref.getValue(), actual);
      }
      if (selectSet == null) {
         return;
      }
      for (SelectionSpec sel : selectSet) {
         SelectionSpec resolved = sel instanceof TraversalSpec ? sel : (sel == null ? null : named.get(sel.name));
         if (!(resolved instanceof TraversalSpec)) {
            continue;
         }
         TraversalSpec ts = (TraversalSpec) resolved;
         if (ts.path == null || (ts.type != null && !Inventory.isA(type, ts.type.getName()))) {
            continue;
         }
         String key = ref.getValue() + "|" + System.identityHashCode(ts);
         if (!visited.add(key)) {
            continue;
         }
         for (ManagedObjectReference child : Inventory.refs(vc.property(ref.getValue(), ts.path))) {
            visit(child, !Boolean.TRUE.equals(ts.skip), ts.selectSet, named, found, visited);
         }
      }
   }

   /** The properties the spec asks for of one object (path -> value, values that are set only). */
   private Map<String, Object> properties(ManagedObjectReference ref, PropertySpec[] propSet) {
      Map<String, Object> values = new LinkedHashMap<>();
      boolean matched = false;
      if (propSet != null) {
         for (PropertySpec ps : propSet) {
            if (ps.type != null && !Inventory.isA(ref.getType(), ps.type.getName())) {
               continue;
            }
            matched = true;
            List<String> paths = new ArrayList<>();
            if (Boolean.TRUE.equals(ps.all)) {
               paths.addAll(vc.propertyNames(ref.getValue()));
            }
            if (ps.pathSet != null) {
               paths.addAll(Arrays.asList(ps.pathSet));
            }
            for (String path : paths) {
               Object v = vc.property(ref.getValue(), path);
               if (v != null) {
                  values.put(path, v);
               }
            }
         }
      }
      return matched ? values : null;
   }

   private List<ObjectContent> collect(FilterSpec[] specSet) {
      if (specSet == null) {
         throw new InvalidArgument("specSet");
      }
      List<ObjectContent> result = new ArrayList<>();
      for (FilterSpec spec : specSet) {
         for (ManagedObjectReference ref : select(spec)) {
            Map<String, Object> values = properties(ref, spec.propSet);
            if (values == null) {
               continue;
            }
            List<DynamicProperty> props = new ArrayList<>();
            for (Map.Entry<String, Object> e : values.entrySet()) {
               props.add(new DynamicProperty(e.getKey(), e.getValue()));
            }
            result.add(new ObjectContent(ref, props.toArray(new DynamicProperty[0]), null));
         }
      }
      return result;
   }

   // ---- the calls ---------------------------------------------------------------------------------

   public ObjectContent[] retrieveContents(FilterSpec[] specSet) {
      return collect(specSet).toArray(new ObjectContent[0]);
   }

   public ObjectContent[] retrieveProperties(FilterSpec[] specSet) {
      return retrieveContents(specSet);
   }

   public RetrieveResult retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options) {
      List<ObjectContent> all = collect(specSet);
      if (all.isEmpty()) {
         return null;
      }
      return page(all, options == null || options.maxObjects == null ? 0 : options.maxObjects);
   }

   private RetrieveResult page(List<ObjectContent> all, int max) {
      if (max <= 0 || all.size() <= max) {
         return new RetrieveResult(null, all.toArray(new ObjectContent[0]));
      }
      String token = UUID.randomUUID().toString();
      pages.put(token, new ArrayList<>(all.subList(max, all.size())));
      pageSizes.put(token, max);
      return new RetrieveResult(token, all.subList(0, max).toArray(new ObjectContent[0]));
   }

   private final Map<String, Integer> pageSizes = new ConcurrentHashMap<>();

   public RetrieveResult continueRetrievePropertiesEx(String token) {
      List<ObjectContent> rest = token == null ? null : pages.remove(token);
      Integer max = token == null ? null : pageSizes.remove(token);
      if (rest == null) {
         throw new InvalidArgument("token");
      }
      return page(rest, max == null ? 0 : max);
   }

   public void cancelRetrievePropertiesEx(String token) {
      if (token != null) {
         pages.remove(token);
         pageSizes.remove(token);
      }
   }

   /**
    * partialUpdates is ignored: a change always reports the whole value of the property path that
    * was asked for, whatever the flag says.
    */
   public ManagedObjectReference createFilter(FilterSpec spec, boolean partialUpdates) {
      if (spec == null) {
         throw new InvalidArgument("spec");
      }
      Filters f = filters();
      ManagedObjectReference ref = new ManagedObjectReference("PropertyFilter",
            "session[" + UUID.randomUUID() + "]" + filterIds.incrementAndGet());
      synchronized (f) {
         f.byId.put(ref.getValue(), new Filter(ref, spec, ++f.created));
      }
      // a waitForUpdatesEx pending in the session returns, so that the caller's next one (made once
      // the caller knows the filter) reports the new filter's objects at once
      vc.getInventory().changed();
      return ref;
   }

   public void destroyPropertyFilter(ManagedObjectReference filter) {
      Filters f = filters();
      synchronized (f) {
         f.byId.remove(filter == null ? null : filter.getValue());
      }
   }

   public void cancelWaitForUpdates() {
      Filters f = filters();
      f.cancelled = System.nanoTime();
      vc.getInventory().changed();
   }

   public UpdateSet waitForUpdates(String version) {
      return waitForUpdatesEx(version, null);
   }

   public UpdateSet checkForUpdates(String version) {
      return waitForUpdatesEx(version, new WaitOptions(0, null));
   }

   public UpdateSet waitForUpdatesEx(String version, WaitOptions options) {
      Filters f = filters();
      Integer maxWait = options == null ? null : options.maxWaitSeconds;
      long waitMillis = maxWait == null ? LONGEST_WAIT_MILLIS : TimeUnit.SECONDS.toMillis(Math.max(0, maxWait));
      long end = System.currentTimeMillis() + waitMillis;
      long cancelledAtStart = f.cancelled;
      long createdAtStart;
      synchronized (f) {
         createdAtStart = f.created;
      }
      boolean initial = version == null || version.isEmpty();
      while (true) {
         long seen = vc.getInventory().getVersion();
         UpdateSet updates = updates(f, initial, createdAtStart);
         if (updates != null) {
            return updates;
         }
         synchronized (f) {
            if (f.created != createdAtStart) {
               return null;
            }
         }
         if (f.cancelled != cancelledAtStart) {
            RequestCanceled fault = new RequestCanceled();
            fault.setMessage("waitForUpdates was canceled");
            throw fault;
         }
         long left = end - System.currentTimeMillis();
         if (left <= 0) {
            return null;
         }
         try {
            vc.getInventory().awaitChange(seen, left);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
         }
      }
   }

   /**
    * What changed in the session's filters (those made before the call: up to createdBefore) since
    * they last reported; null when nothing did.
    */
   private UpdateSet updates(Filters f, boolean initial, long createdBefore) {
      synchronized (f) {
         List<FilterUpdate> filterUpdates = new ArrayList<>();
         for (Filter filter : f.byId.values()) {
            if (filter.seq > createdBefore) {
               continue;
            }
            if (initial) {
               filter.reported = new LinkedHashMap<>();
            }
            Map<String, Map<String, JsonNode>> now = new LinkedHashMap<>();
            Map<String, Map<String, Object>> values = new LinkedHashMap<>();
            Map<String, ManagedObjectReference> refs = new LinkedHashMap<>();
            for (ManagedObjectReference ref : select(filter.spec)) {
               Map<String, Object> v = properties(ref, filter.spec.propSet);
               if (v == null) {
                  continue;
               }
               Map<String, JsonNode> encoded = new LinkedHashMap<>();
               for (Map.Entry<String, Object> e : v.entrySet()) {
                  encoded.put(e.getKey(), JsonCodec.encode(e.getValue(), Object.class));
               }
               now.put(ref.getValue(), encoded);
               values.put(ref.getValue(), v);
               refs.put(ref.getValue(), ref);
            }
            List<ObjectUpdate> objectUpdates = new ArrayList<>();
            for (Map.Entry<String, Map<String, JsonNode>> e : now.entrySet()) {
               Map<String, JsonNode> before = filter.reported.get(e.getKey());
               List<Change> changes = new ArrayList<>();
               for (Map.Entry<String, JsonNode> p : e.getValue().entrySet()) {
                  if (before == null || !Objects.equals(before.get(p.getKey()), p.getValue())) {
                     changes.add(new Change(p.getKey(), Change.Op.assign, values.get(e.getKey()).get(p.getKey())));
                  }
               }
               if (before != null) {
                  for (String gone : before.keySet()) {
                     if (!e.getValue().containsKey(gone)) {
                        changes.add(new Change(gone, Change.Op.assign, null));
                     }
                  }
               }
               if (before == null) {
                  objectUpdates.add(new ObjectUpdate(ObjectUpdate.Kind.enter, refs.get(e.getKey()),
                        changes.toArray(new Change[0]), null));
               } else if (!changes.isEmpty()) {
                  objectUpdates.add(new ObjectUpdate(ObjectUpdate.Kind.modify, refs.get(e.getKey()),
                        changes.toArray(new Change[0]), null));
               }
            }
            for (String gone : filter.reported.keySet()) {
               if (!now.containsKey(gone)) {
                  String type = vc.typeOf(gone);
                  objectUpdates.add(new ObjectUpdate(ObjectUpdate.Kind.leave,
                        new ManagedObjectReference(type == null ? "ManagedEntity" : type, gone), null, null));
               }
            }
            filter.reported = now;
            if (!objectUpdates.isEmpty()) {
               filterUpdates.add(new FilterUpdate(filter.ref, objectUpdates.toArray(new ObjectUpdate[0]), null));
            }
         }
         if (filterUpdates.isEmpty()) {
            return null;
         }
         f.version++;
         return new UpdateSet(Long.toString(f.version), filterUpdates.toArray(new FilterUpdate[0]), false);
      }
   }
}
