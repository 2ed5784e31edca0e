/* Stand-in host program (see HostStandIn): the VC's in-memory inventory. Objects (type, id, top-level
 * properties) are read from the JSON data file; a property is decoded as the binding's getter for it
 * declares (else as written: "@class" names a data object's class, {"type","value"} is a reference).
 * Property paths ("summary.runtime.powerState") are read and written through the data objects'
 * getters/setters or public fields. Every change raises the inventory version and wakes waiters. */
package com.vmware.vim.standin;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBase;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the managed objects by id in the order they were added, each with its top-level property
 * values, and guards that map and the version counter with the instance's monitor. load reads the
 * data file first: it decodes each property through the generic return type of the binding getter,
 * logs and skips any property it cannot decode, and then gives each child the parent reference of
 * the first object found listing it under a child property, unless the data already set one.
 * getProperty walks a dotted path through maps, getters or public fields and returns null at the
 * first missing step, while setProperty creates any missing steps as new beans or maps. add,
 * remove, setProperty and changed all raise the version and call notifyAll, which lets awaitChange
 * wait for any change after a version the caller has seen.
 */
final class Inventory {
   private static final Logger log = LoggerFactory.getLogger(Inventory.class);

   /** Properties whose references point at children (for the computed "parent"). */
   private static final String[] CHILD_PROPERTIES = { "childEntity", "vmFolder", "hostFolder", "datastoreFolder",
         "networkFolder", "host" };

   static final class Obj {
      final String id;
      final String type;
      final Map<String, Object> props = new LinkedHashMap<>();

      Obj(String id, String type) {
         this.id = id;
         this.type = type;
      }

      ManagedObjectReference ref() {
         return new ManagedObjectReference(type, id);
      }
   }

   /** Reads the data file's values: plain bean JSON, where "@class" may name a subclass of the declared type. */
   static final ObjectMapper DATA = JsonMapper.builder()
         .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
         .addModule(new SimpleModule("standin-data").setDeserializerModifier(new BeanDeserializerModifier() {
            private static final long serialVersionUID = 1L;

            @Override
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
                  JsonDeserializer<?> deserializer) {
               return deserializer instanceof BeanDeserializerBase
                     ? new ClassAware(deserializer, beanDesc.getBeanClass()) : deserializer;
            }
         }))
         .build();

   /** Reads a bean as the subclass its "@class" names, else as the declared class. */
   static final class ClassAware extends DelegatingDeserializer {
      private static final long serialVersionUID = 1L;
      private final Class<?> declared;

      ClassAware(JsonDeserializer<?> delegatee, Class<?> declared) {
         super(delegatee);
         this.declared = declared;
      }

      @Override
      protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
         return new ClassAware(newDelegatee, declared);
      }

      @Override
      public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
         JsonNode node = ctxt.readTree(p);
         JsonNode c = node.get("@class");
         if (c != null && !c.asText().equals(declared.getName())) {
            Class<?> sub;
            try {
               sub = Class.forName(c.asText());
            } catch (ClassNotFoundException e) {
               throw new IOException("Unknown class " + c.asText(), e);
            }
            if (declared.isAssignableFrom(sub)) {
               return ctxt.readTreeAsValue(node, sub);
            }
         }
         JsonParser p2 = node.traverse(p.getCodec());
         p2.nextToken();
         return _delegatee.deserialize(p2, ctxt);
      }
   }

   private final Map<String, Obj> objects = new LinkedHashMap<>();
   private long version;

   /** Reads the "objects" array of the data file. */
   synchronized void load(JsonNode root) {
      JsonNode list = root.get("objects");
      if (list == null || !list.isArray()) {
         throw new IllegalArgumentException("The data file has no \"objects\" array");
      }
      for (JsonNode o : list) {
         Obj obj = new Obj(o.get("id").asText(), o.get("type").asText());
         JsonNode props = o.get("props");
         if (props != null) {
            for (Iterator<Map.Entry<String, JsonNode>> it = props.fields(); it.hasNext();) {
               Map.Entry<String, JsonNode> e = it.next();
               try {
                  obj.props.put(e.getKey(), decode(obj.type, e.getKey(), e.getValue()));
               } catch (RuntimeException ex) {
                  log.warn("Property {} of {} not loaded: {}", e.getKey(), obj.id, ex.getMessage());
               }
            }
         }
         objects.put(obj.id, obj);
      }
      for (Obj obj : new ArrayList<>(objects.values())) {
         for (String p : CHILD_PROPERTIES) {
            if ("host".equals(p) && !"ClusterComputeResource".equals(obj.type) && !"ComputeResource".equals(obj.type)) {
               continue;
            }
            for (ManagedObjectReference child : refs(obj.props.get(p))) {
               Obj c = objects.get(child.getValue());
               if (c != null && !c.props.containsKey("parent")) {
                  c.props.put("parent", obj.ref());
               }
            }
         }
      }
      version++;
   }

   /** The references a property value holds (one or many). */
   static List<ManagedObjectReference> refs(Object value) {
      List<ManagedObjectReference> result = new ArrayList<>();
      if (value instanceof ManagedObjectReference) {
         result.add((ManagedObjectReference) value);
      } else if (value != null && value.getClass().isArray()) {
         for (int i = 0; i < Array.getLength(value); i++) {
            Object v = Array.get(value, i);
            if (v instanceof ManagedObjectReference) {
               result.add((ManagedObjectReference) v);
            }
         }
      } else if (value instanceof Iterable) {
         for (Object v : (Iterable<?>) value) {
            if (v instanceof ManagedObjectReference) {
               result.add((ManagedObjectReference) v);
            }
         }
      }
      return result;
   }

   /** The binding interface of a managed object type (wsdl name), or null. */
   static Class<?> typeClass(String type) {
      try {
         VmodlType t = VmodlContext.getContext().getVmodlTypeMap().getVmodlType(type);
         if (t != null && t.getTypeClass() != null) {
            return t.getTypeClass();
         }
      } catch (RuntimeException e) {
         // not a known type name
      }
      try {
         return Class.forName("com.vmware.vim.binding.vim." + type);
      } catch (ClassNotFoundException e) {
         return null;
      }
   }

   /** Whether objects of type are of the type wanted (same, or a subtype by the bindings). */
   static boolean isA(String type, String wanted) {
      if (wanted == null || wanted.equals(type)) {
         return true;
      }
      Class<?> t = typeClass(type);
      Class<?> w = typeClass(wanted);
      if (t != null && w != null) {
         return w.isAssignableFrom(t);
      }
      return t != null && namedInHierarchy(t, wanted);
   }

   /** Whether the class or one of its super-interfaces has the simple name (a type name without prefix). */
   private static boolean namedInHierarchy(Class<?> c, String simpleName) {
      if (c.getSimpleName().equals(simpleName)) {
         return true;
      }
      for (Class<?> i : c.getInterfaces()) {
         if (namedInHierarchy(i, simpleName)) {
            return true;
         }
      }
      return false;
   }

   private static Method getter(Class<?> c, String property) {
      if (c == null || property.isEmpty()) {
         return null;
      }
      String cap = Character.toUpperCase(property.charAt(0)) + property.substring(1);
      for (String prefix : new String[] { "get", "is" }) {
         try {
            Method m = c.getMethod(prefix + cap);
            if (m.getReturnType() != void.class) {
               return m;
            }
         } catch (NoSuchMethodException e) {
            // next
         }
      }
      return null;
   }

   static Object decode(String type, String property, JsonNode node) {
      Method g = getter(typeClass(type), property);
      if (g != null) {
         return data(node, g.getGenericReturnType());
      }
      return decodeUntyped(node);
   }

   static Object decodeUntyped(JsonNode node) {
      if (node == null || node.isNull()) {
         return null;
      }
      if (node.isObject()) {
         if (node.has("@class")) {
            try {
               return data(node, Class.forName(node.get("@class").asText()));
            } catch (ClassNotFoundException e) {
               throw new IllegalArgumentException("Unknown class " + node.get("@class").asText(), e);
            }
         }
         if (node.has("type") && node.has("value") && node.size() <= 3) {
            return data(node, ManagedObjectReference.class);
         }
         Map<String, Object> map = new LinkedHashMap<>();
         for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            map.put(e.getKey(), decodeUntyped(e.getValue()));
         }
         return map;
      }
      if (node.isArray()) {
         List<Object> items = new ArrayList<>();
         boolean allRefs = node.size() > 0;
         boolean allStrings = node.size() > 0;
         for (JsonNode n : node) {
            Object v = decodeUntyped(n);
            allRefs &= v instanceof ManagedObjectReference;
            allStrings &= v instanceof String;
            items.add(v);
         }
         if (allRefs) {
            return items.toArray(new ManagedObjectReference[0]);
         }
         if (allStrings) {
            return items.toArray(new String[0]);
         }
         return items.toArray();
      }
      if (node.isBoolean()) {
         return node.booleanValue();
      }
      if (node.isIntegralNumber()) {
         return node.canConvertToInt() ? (Object) node.intValue() : (Object) node.longValue();
      }
      if (node.isNumber()) {
         return node.doubleValue();
      }
      return node.asText();
   }

   /** A data-file value read as the given type. */
   static Object data(JsonNode node, Type type) {
      try {
         return DATA.readerFor(DATA.getTypeFactory().constructType(type)).readValue(DATA.treeAsTokens(node));
      } catch (IOException e) {
         throw new IllegalArgumentException("Cannot read " + type.getTypeName() + ": " + e.getMessage(), e);
      }
   }

   synchronized Obj find(String id) {
      return id == null ? null : objects.get(id);
   }

   synchronized List<Obj> all() {
      return new ArrayList<>(objects.values());
   }

   synchronized List<Obj> ofType(String type) {
      List<Obj> result = new ArrayList<>();
      for (Obj o : objects.values()) {
         if (isA(o.type, type)) {
            result.add(o);
         }
      }
      return result;
   }

   synchronized ManagedObjectReference ref(String id) {
      Obj o = objects.get(id);
      return o == null ? null : o.ref();
   }

   synchronized long getVersion() {
      return version;
   }

   /** Adds an object (or replaces one with the same id). */
   synchronized Obj add(String id, String type, Map<String, Object> props) {
      Obj o = new Obj(id, type);
      o.props.putAll(props);
      objects.put(id, o);
      changed();
      return o;
   }

   /**
    * Only the object is dropped: references to it in other objects' properties, such as a folder's
    * childEntity, stay as they were, whereas vCenter takes a destroyed entity out of its parent's
    * child list.
    */
   synchronized boolean remove(String id) {
      boolean removed = objects.remove(id) != null;
      if (removed) {
         changed();
      }
      return removed;
   }

   /** The value at the path of the object's properties, or null. */
   synchronized Object getProperty(String id, String path) {
      Obj o = objects.get(id);
      if (o == null) {
         return null;
      }
      String[] segs = path.split("\\.");
      Object v = o.props.get(segs[0]);
      for (int i = 1; i < segs.length && v != null; i++) {
         v = read(v, segs[i]);
      }
      return v;
   }

   synchronized boolean hasProperty(String id, String path) {
      Obj o = objects.get(id);
      return o != null && o.props.containsKey(path.split("\\.")[0]);
   }

   /** Sets the value at the path, creating the data objects on the way when they are missing. */
   synchronized void setProperty(String id, String path, Object value) {
      Obj o = objects.get(id);
      if (o == null) {
         throw new IllegalArgumentException("No object " + id);
      }
      String[] segs = path.split("\\.");
      if (segs.length == 1) {
         o.props.put(segs[0], value);
         changed();
         return;
      }
      Object v = o.props.get(segs[0]);
      if (v == null) {
         Method g = getter(typeClass(o.type), segs[0]);
         v = g == null ? new LinkedHashMap<String, Object>() : newInstance(g.getReturnType());
         o.props.put(segs[0], v);
      }
      for (int i = 1; i < segs.length - 1; i++) {
         Object next = read(v, segs[i]);
         if (next == null) {
            Class<?> t = memberType(v.getClass(), segs[i]);
            next = t == null ? new LinkedHashMap<String, Object>() : newInstance(t);
            write(v, segs[i], next);
         }
         v = next;
      }
      write(v, segs[segs.length - 1], value);
      changed();
   }

   synchronized void changed() {
      version++;
      notifyAll();
   }

   /** Waits until the version is past the given one or the time is up; returns the current version. */
   synchronized long awaitChange(long seen, long timeoutMillis) throws InterruptedException {
      long end = System.currentTimeMillis() + timeoutMillis;
      while (version <= seen) {
         long left = end - System.currentTimeMillis();
         if (left <= 0) {
            break;
         }
         wait(left);
      }
      return version;
   }

   private static Object newInstance(Class<?> c) {
      try {
         return c.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot create " + c.getName(), e);
      }
   }

   @SuppressWarnings("unchecked")
   static Object read(Object bean, String member) {
      if (bean instanceof Map) {
         return ((Map<String, Object>) bean).get(member);
      }
      Method g = getter(bean.getClass(), member);
      try {
         if (g != null) {
            return g.invoke(bean);
         }
         Field f = bean.getClass().getField(member);
         return f.get(bean);
      } catch (NoSuchFieldException e) {
         return null;
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot read " + member + " of " + bean.getClass().getName(), e);
      }
   }

   private static Class<?> memberType(Class<?> c, String member) {
      Method g = getter(c, member);
      if (g != null) {
         return g.getReturnType();
      }
      try {
         return c.getField(member).getType();
      } catch (NoSuchFieldException e) {
         return null;
      }
   }

   @SuppressWarnings("unchecked")
   static void write(Object bean, String member, Object value) {
      if (bean instanceof Map) {
         ((Map<String, Object>) bean).put(member, value);
         return;
      }
      String cap = Character.toUpperCase(member.charAt(0)) + member.substring(1);
      for (Method m : bean.getClass().getMethods()) {
         if (m.getName().equals("set" + cap) && m.getParameterCount() == 1
               && (value == null ? !m.getParameterTypes()[0].isPrimitive() : wrap(m.getParameterTypes()[0]).isInstance(value))) {
            try {
               m.invoke(bean, value);
               return;
            } catch (ReflectiveOperationException e) {
               throw new IllegalStateException("Cannot set " + member, e);
            }
         }
      }
      try {
         Field f = bean.getClass().getField(member);
         if (!Modifier.isFinal(f.getModifiers())) {
            f.set(bean, value);
            return;
         }
      } catch (ReflectiveOperationException e) {
         // below
      }
      throw new IllegalArgumentException("No member " + member + " on " + bean.getClass().getName());
   }

   private static Class<?> wrap(Class<?> c) {
      if (!c.isPrimitive()) {
         return c;
      }
      if (c == int.class) {
         return Integer.class;
      }
      if (c == long.class) {
         return Long.class;
      }
      if (c == boolean.class) {
         return Boolean.class;
      }
      if (c == double.class) {
         return Double.class;
      }
      if (c == float.class) {
         return Float.class;
      }
      if (c == short.class) {
         return Short.class;
      }
      if (c == byte.class) {
         return Byte.class;
      }
      return Character.class;
   }

}
