/* Stand-in for the remote-call runtime's wire encoding: values are written and read as JSON with
 * Jackson against the type the binding declares (parameter, result or fault type); values whose
 * declared type is not final carry their class name ("@class"), so subclasses, faults and values
 * typed Object come back as what they were. References always travel as ManagedObjectReference,
 * whatever subclass the sender used, and an object of a program class that extends a binding class
 * travels as that binding class (with its properties only). Data objects without a no-argument constructor are created
 * the way Java serialization creates objects, then filled through their setters or fields. */
package com.vmware.vim.vmomi.core.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.ValueInstantiators;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.ClassNameIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class JsonCodec {
   private static final ObjectMapper MAPPER = createMapper();

   private JsonCodec() {
   }

   @JsonIgnoreProperties(value = { "stackTrace", "cause", "suppressed", "localizedMessage" },
         ignoreUnknown = true)
   abstract static class ThrowableMixIn {
   }

   /** Class names as type ids, with references and unnamed classes written as a public type. */
   static final class WireIdResolver extends ClassNameIdResolver {
      private static final long serialVersionUID = 1L;

      WireIdResolver(JavaType baseType, TypeFactory typeFactory, PolymorphicTypeValidator ptv) {
         super(baseType, typeFactory, ptv);
      }

      @Override
      public String idFromValue(Object value) {
         return idFromValueAndType(value, value.getClass());
      }

      @Override
      public String idFromValueAndType(Object value, Class<?> type) {
         return super.idFromValueAndType(value, wireClass(type));
      }
   }

   private static final String BINDING = "com.vmware.vim.binding.";
   private static final String BINDING_IMPL = "com.vmware.vim.binding.impl.";

   static Class<?> wireClass(Class<?> type) {
      if (ManagedObjectReference.class.isAssignableFrom(type)) {
         return ManagedObjectReference.class;
      }
      if (type.isArray() || type.isEnum() || type.isPrimitive()) {
         return type;
      }
      String name = type.getName();
      if (!name.startsWith(BINDING) && !name.startsWith("java.")) {
         for (Class<?> c = type.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().startsWith(BINDING)) {
               if (!c.getName().startsWith(BINDING_IMPL) && Modifier.isPublic(c.getModifiers())) {
                  return c;
               }
               break;
            }
         }
      }
      Class<?> c = type;
      while (c != null && c != Object.class && !c.isArray() && !c.isEnum()
            && (c.isAnonymousClass() || c.isLocalClass() || !Modifier.isPublic(c.getModifiers()))) {
         c = c.getSuperclass();
      }
      return c == null ? type : c;
   }

   /** Writes an object whose wire class is a superclass with that superclass's properties only. */
   static final class WireClassSerializerModifier extends BeanSerializerModifier {
      private static final long serialVersionUID = 1L;

      @Override
      public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
            List<BeanPropertyWriter> beanProperties) {
         Class<?> c = beanDesc.getBeanClass();
         Class<?> wire = wireClass(c);
         if (wire == c || !wire.isAssignableFrom(c) || Throwable.class.isAssignableFrom(c)) {
            return beanProperties;
         }
         Set<String> names = new HashSet<>();
         for (BeanPropertyDefinition d : config.introspect(config.constructType(wire)).findProperties()) {
            names.add(d.getName());
         }
         List<BeanPropertyWriter> result = new ArrayList<>();
         for (BeanPropertyWriter w : beanProperties) {
            if (names.contains(w.getName())) {
               result.add(w);
            }
         }
         return result;
      }
   }

   static final class WireTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {
      private static final long serialVersionUID = 1L;

      WireTypeResolverBuilder() {
         super(ObjectMapper.DefaultTyping.NON_FINAL, LaissezFaireSubTypeValidator.instance);
      }

      @Override
      protected TypeIdResolver idResolver(MapperConfig<?> config, JavaType baseType,
            PolymorphicTypeValidator subtypeValidator, Collection<NamedType> subtypes,
            boolean forSer, boolean forDeser) {
         return new WireIdResolver(baseType, config.getTypeFactory(), subtypeValidator);
      }
   }

   /** Creates instances of classes that have no no-argument constructor, without running one. */
   static final class SerializationInstantiators extends ValueInstantiators.Base {
      @Override
      public ValueInstantiator findValueInstantiator(DeserializationConfig config, BeanDescription beanDesc,
            ValueInstantiator defaultInstantiator) {
         final Class<?> c = beanDesc.getBeanClass();
         if (defaultInstantiator.canCreateUsingDefault() || c.isInterface() || c.isArray() || c.isEnum()
               || c.isPrimitive() || Modifier.isAbstract(c.getModifiers()) || c.getName().startsWith("java.")) {
            return defaultInstantiator;
         }
         final Constructor<?> ctor = serializationConstructor(c);
         if (ctor == null) {
            return defaultInstantiator;
         }
         return new ValueInstantiator.Delegating(defaultInstantiator) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean canCreateUsingDefault() {
               return true;
            }

            @Override
            public boolean canInstantiate() {
               return true;
            }

            @Override
            public Object createUsingDefault(DeserializationContext ctxt) throws IOException {
               try {
                  return ctor.newInstance();
               } catch (ReflectiveOperationException e) {
                  throw new IOException("Cannot create " + c.getName(), e);
               }
            }
         };
      }
   }

   private static Constructor<?> serializationConstructor(Class<?> c) {
      try {
         Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
         Object factory = rf.getMethod("getReflectionFactory").invoke(null);
         Constructor<?> ctor = (Constructor<?>) rf.getMethod("newConstructorForSerialization", Class.class,
               Constructor.class).invoke(factory, c, Object.class.getDeclaredConstructor());
         ctor.setAccessible(true);
         return ctor;
      } catch (ReflectiveOperationException | RuntimeException e) {
         return null;
      }
   }

   private static ObjectMapper createMapper() {
      ObjectMapper mapper = JsonMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(MapperFeature.REQUIRE_TYPE_ID_FOR_SUBTYPES, false)
            .addMixIn(Throwable.class, ThrowableMixIn.class)
            .addModule(new Module() {
               @Override
               public String getModuleName() {
                  return "vmomi-wire";
               }

               @Override
               public com.fasterxml.jackson.core.Version version() {
                  return com.fasterxml.jackson.core.Version.unknownVersion();
               }

               @Override
               public void setupModule(SetupContext context) {
                  context.addValueInstantiators(new SerializationInstantiators());
                  context.addBeanSerializerModifier(new WireClassSerializerModifier());
               }
            })
            .build();
      mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);
      WireTypeResolverBuilder typer = new WireTypeResolverBuilder();
      typer.init(JsonTypeInfo.Id.CLASS, null);
      typer.inclusion(JsonTypeInfo.As.PROPERTY);
      typer.typeProperty("@class");
      mapper.setDefaultTyping(typer);
      return mapper;
   }

   public static ObjectMapper mapper() {
      return MAPPER;
   }

   /** Encodes a value as its declared type says. */
   public static JsonNode encode(Object value, Type declaredType) {
      if (value == null) {
         return MAPPER.nullNode();
      }
      JavaType type = MAPPER.getTypeFactory().constructType(declaredType == null ? Object.class : declaredType);
      try {
         String text = MAPPER.writerFor(type).writeValueAsString(value);
         return MAPPER.readTree(text);
      } catch (IOException e) {
         throw new IllegalArgumentException("Cannot encode " + value.getClass().getName() + ": " + e.getMessage(), e);
      }
   }

   /** Decodes a value written by encode with the same declared type. */
   public static Object decode(JsonNode node, Type declaredType) {
      if (node == null || node.isNull() || node.isMissingNode()) {
         return null;
      }
      JavaType type = MAPPER.getTypeFactory().constructType(declaredType == null ? Object.class : declaredType);
      try {
         return MAPPER.readerFor(type).readValue(MAPPER.treeAsTokens(node));
      } catch (IOException e) {
         throw new IllegalArgumentException("Cannot decode " + type + ": " + e.getMessage(), e);
      }
   }
}
