/*
 * Tests how JacksonEventBinding writes events to JSON and reads them back. One test finds every
 * event type the binding registers by scanning the binding's source file. It builds each type with
 * its no-argument constructor and checks that the type writes its wire name in @type and reads
 * back as the same class. Other tests check that a caller's own event type works with the alias
 * map, and that an unregistered type name is refused.
 */
package com.vmware.hms.event.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.Event;
import com.vmware.hms.event.exception.ExceptionInfo;
import com.vmware.hms.event.timeout.TimeoutEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class JacksonEventBindingTest {

   /** The wire aliases the server configures for its binding. */
   private static Map<String, String> serverAliases() {
      Map<String, String> aliases = new HashMap<>();
      aliases.put("com.vmware.hms.event.exception.ExceptionInfo", "ExceptionInfo");
      aliases.put("com.vmware.hms.event.exception.ExceptionInfo$Property", "ExceptionInfoProperty");
      return aliases;
   }

   /** Every event class the binding's constructor registers, read from its own source order. */
   private static List<Class<?>> registeredEventTypes() throws Exception {
      // The path is resolved from user.dir, so the test must run from the directory that holds the
      // 008_event folder, or the read throws.
      String src = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
            System.getProperty("user.dir"), "008_event/src/main/java/com/vmware/hms/event/support/JacksonEventBinding.java")));
      Map<String, String> imports = new HashMap<>();
      // Maps each imported simple name to its full name, for example TimeoutEvent to
      // com.vmware.hms.event.timeout.TimeoutEvent; wildcard imports do not match and are left out.
      Matcher im = Pattern.compile("import ([\\w.]+)\\.(\\w+);").matcher(src);
      while (im.find()) {
         imports.put(im.group(2), im.group(1) + "." + im.group(2));
      }
      List<Class<?>> types = new ArrayList<>();
      // Matches only calls written exactly as registerSubtypes(new Class[] { Name.class }) with
      // single spaces, so a type registered any other way is not found; a name without a matching
      // import makes the lookup below fail.
      Matcher reg = Pattern.compile("registerSubtypes\\(new Class\\[\\] \\{ (\\w+)\\.class \\}\\)").matcher(src);
      while (reg.find()) {
         types.add(Class.forName(imports.get(reg.group(1))));
      }
      return types;
   }

   /**
    * Gives every AbstractEvent the same sourceId by setting the field directly; the round trip
    * checks this value afterwards.
    */
   private static Object newInstance(Class<?> type) throws Exception {
      Constructor<?> c = type.getDeclaredConstructor();
      c.setAccessible(true);
      Object o = c.newInstance();
      if (o instanceof AbstractEvent) {
         Field f = AbstractEvent.class.getDeclaredField("sourceId");
         f.setAccessible(true);
         f.set(o, "source-1");
      }
      return o;
   }

   @Test
   void writesAndReadsBackEveryRegisteredEventByItsWireName() throws Exception {
      JacksonEventBinding binding = new JacksonEventBinding(serverAliases());
      List<Class<?>> types = registeredEventTypes();
      // Guards against the scan quietly finding almost nothing, as it would after a change of
      // formatting: more than 40 types must be found.
      assertTrue(types.size() > 40, "registered types found: " + types.size());
      for (Class<?> type : types) {
         // Abstract types cannot be instantiated, so they are skipped.
         if (java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
            continue;
         }
         JsonTypeName name = type.getAnnotation(JsonTypeName.class);
         // The wire name is the @JsonTypeName value when there is one, otherwise the text after
         // the last dot, such as TimeoutEvent; a nested class keeps its $ in that text.
         String wireName = name != null ? name.value() : type.getName().substring(type.getName().lastIndexOf('.') + 1);
         Object event = newInstance(type);
         // Timeout events use their own serialize and deserialize methods, and their sourceId is
         // not checked.
         if (event instanceof TimeoutEvent) {
            String json = binding.serializeTimeoutEvent((TimeoutEvent) event);
            assertTrue(json.contains("\"@type\":\"" + wireName + "\""), json);
            assertEquals(type, binding.deserializeTimeoutEvent(json).getClass());
         } else {
            String json = binding.serializeEvent((Event<?>) event);
            assertTrue(json.contains("\"@type\":\"" + wireName + "\""), json);
            Event<?> back = binding.deserializeEvent(json);
            assertEquals(type, back.getClass());
            assertEquals("source-1", back.getSourceId());
         }
      }
   }

   @Test
   void pluggableTypeIsReadBackAndAliasesStandForClassNames() {
      // Registers EventWithInfo as an extra type; the aliases write ExceptionInfo and its Property
      // under short names instead of full class names.
      JacksonEventBinding binding = new JacksonEventBinding(null, serverAliases(), EventWithInfo.class);
      // There is only one property in the set, so the iterator below returns that entry.
      ExceptionInfo info = new ExceptionInfo("java.lang.IllegalStateException", "boom", null,
            new java.util.HashSet<>(Arrays.asList(new ExceptionInfo.Property("p", "v", "java.lang.String"))), null);
      String infoJson = binding.serializeEvent(new EventWithInfo(info));
      assertTrue(infoJson.contains("\"@type\":\"ExceptionInfo\""), infoJson);
      assertTrue(infoJson.contains("\"@type\":\"ExceptionInfoProperty\""), infoJson);
      EventWithInfo back = (EventWithInfo) binding.deserializeEvent(infoJson);
      assertEquals("boom", back.info.getMessage());
      assertEquals("v", back.info.getProperties().iterator().next().getValue());
   }

   @Test
   void unknownWireNameIsRefused() {
      JacksonEventBinding binding = new JacksonEventBinding();
      // A full class name that is not registered as a wire name is refused by both the event
      // reader and the timeout-event reader.
      assertThrows(RuntimeException.class,
            () -> binding.deserializeEvent("{\"@type\":\"com.example.NoSuchEvent\",\"sourceId\":\"x\"}"));
      assertThrows(RuntimeException.class,
            () -> binding.deserializeTimeoutEvent("{\"@type\":\"com.example.NoSuchEvent\"}"));
   }

   /** An event type of the caller's own, carrying an exception info as events of the server do. */
   static class EventWithInfo extends AbstractEvent<String> {
      private static final long serialVersionUID = 1L;
      public ExceptionInfo info;

      /**
       * No-argument constructor, used when the binding builds this event while reading.
       */
      EventWithInfo() {
      }

      EventWithInfo(ExceptionInfo info) {
         super("test", "id", 1L, "dest");
         this.info = info;
      }
   }
}
