/*
 * Holds a plain, serializable description of an exception: its type name, its message, a nested
 * cause, and two sets of named attributes. One set holds string values and the other holds further
 * nested exception descriptions. Instances come either from the no-argument constructor, which
 * JSON binding uses, or from the full constructor. The class has no setters, so nothing shown
 * changes an instance after it is built. ExceptionMapper converts between these objects and live
 * exceptions in both directions, recursing through the cause and the fault property values, so a
 * whole exception chain becomes a tree of ExceptionInfo.
 */
package com.vmware.hms.event.exception;

import java.util.Set;

/**
 * Class representing exception data.
 */
public class ExceptionInfo {

   private String typeName;
   private String message;
   /**
    * Nested description of the cause; null ends the chain.
    */
   private ExceptionInfo cause;
   /**
    * May be null; ExceptionMapper stores null rather than an empty set when there are no
    * properties.
    */
   private Set<Property> properties;
   private Set<FaultProperty> faultProperties;

   /**
    * Deprecated to steer code to the full constructor; JSON binding fills the fields of an
    * instance built this way.
    */
   @Deprecated
   public ExceptionInfo() {
      // For JSON serialization/deserialization.
   }

   /**
    * Stores the given references as they are, sets included, and accepts null for any argument.
    */
   public ExceptionInfo(String typeName, String message,
         ExceptionInfo cause, Set<Property> properties,
         Set<FaultProperty> faultProperties) {
      this.typeName = typeName;
      this.message = message;
      this.cause = cause;
      this.properties = properties;
      this.faultProperties = faultProperties;
   }

   public String getTypeName() {
      return typeName;
   }

   public String getMessage() {
      return message;
   }

   public ExceptionInfo getCause() {
      return cause;
   }

   public Set<Property> getProperties() {
      return properties;
   }

   public Set<FaultProperty> getFaultProperties() {
      return faultProperties;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(ExceptionInfo.class.getSimpleName());
      sb.append('[');

      sb.append("typeName: ").append(typeName);
      sb.append("; message: ").append(message);
      // The cause prints through its own toString, so a chain nests brackets, e.g.
      // "ExceptionInfo[typeName: A; ...; cause: ExceptionInfo[typeName: B; ...]; ...]"; a null
      // cause prints "null".
      sb.append("; cause: ").append(cause);
      sb.append("; properties: ").append(properties);
      sb.append("; fault properties: ").append(faultProperties);

      sb.append(']');

      return sb.toString();
   }

   /**
    * A named attribute whose value is a string, with a separate type string; all three are kept as
    * given.
    */
   public static class Property {

      private String name;
      private String value;
      private String type;

      @Deprecated
      public Property() {
         // For JSON serialization/deserialization.
      }

      public Property(String name, String value, String type) {
         this.name = name;
         this.value = value;
         this.type = type;
      }

      public String getName() {
         return name;
      }

      public String getValue() {
         return value;
      }

      public String getType() {
         return type;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();

         sb.append(Property.class.getSimpleName());
         sb.append('[');

         sb.append("type: ").append(type);
         sb.append("; name: ").append(name);
         sb.append("; value: ").append(value);

         sb.append(']');

         return sb.toString();
      }
   }

   /**
    * Like Property, but the value is itself an ExceptionInfo, so an attribute can carry a whole
    * nested exception description.
    */
   public static class FaultProperty {

      private String name;
      private ExceptionInfo value;
      private String type;

      @Deprecated
      public FaultProperty() {
         // For JSON serialization/deserialization.
      }

      public FaultProperty(String name, ExceptionInfo value, String type) {
         this.name = name;
         this.value = value;
         this.type = type;
      }

      public String getName() {
         return name;
      }

      public ExceptionInfo getValue() {
         return value;
      }

      public String getType() {
         return type;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();

         sb.append(FaultProperty.class.getSimpleName());
         sb.append('[');

         sb.append("type: ").append(type);
         sb.append("; name: ").append(name);
         // The value prints recursively through ExceptionInfo.toString, including its own cause
         // chain.
         sb.append("; value: ").append(value);

         sb.append(']');

         return sb.toString();
      }
   }
}
