/*
 * Turns any object whose class carries a named @Entity annotation into a phone-home Resource by
 * reflecting over the class's own declared fields. getResourceType supplies the resource type from
 * the @Entity name. toResource walks the fields once and sorts each into the resource id (@Id), a
 * plain attribute (@Column) or a link to another resource (@Column plus @Relation). Malformed
 * mappings fail fast with IllegalArgumentException, so a bad entity class surfaces on its first
 * conversion rather than producing a partial resource.
 */
package com.vmware.hms.phcollector.model.support;

import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityToResourceMapper {
   private static final Logger LOG = LoggerFactory.getLogger(EntityToResourceMapper.class);

   /**
    * Extract resource type from the class @Entity annotation-name
    */
   public static String getResourceType(Class<? extends Object> resourceClass) {
      // A class without @Entity cannot be mapped, so it is rejected here before any field is read.
      Entity entityAnnotation = resourceClass.getAnnotation(Entity.class);
      if (entityAnnotation == null) {
         throw new IllegalArgumentException(resourceClass.getName() + " is not an entity/resource");
      }

      // Whitespace is trimmed first, so a name made only of spaces is rejected the same way as a
      // blank one.
      String resourceType = entityAnnotation.name().trim();
      if (resourceType.isEmpty()) {
         throw new IllegalArgumentException(resourceClass.getName() + " has empty resource type");
      }

      return resourceType;
   }


   /**
    * Convert a JPA entity to Resource
    */
   public static Resource toResource(Object entity) {
      // id stays null until an @Id field is seen, and it also serves as the marker that a second
      // @Id is a duplicate.
      String id = null;
      List<Resource.KeyValue> attributes = new LinkedList<>();
      List<RelatedResource> relations = new LinkedList<>();

      Class<? extends Object> clazz = entity.getClass();
      String resourceType = getResourceType(clazz);
      
      // Only fields declared directly on the entity's class are examined, because
      // getDeclaredFields does not include superclass fields.
      for (Field field : clazz.getDeclaredFields()) {
         
         // Static fields such as name constants hold class-level rather than per-entity data, so
         // they are never mapped.
         if (Modifier.isStatic(field.getModifiers())) {
            continue;
         }

         Class<?> fieldType = field.getType();
         Id idAnnotation = field.getAnnotation(Id.class);
         Relation relAnnotation = field.getAnnotation(Relation.class);
         Column columnAnnotation = field.getAnnotation(Column.class);
         Object value;

         // Access must be opened before get, or reading a private field throws
         // IllegalAccessException; the checked exceptions are rethrown unchecked below.
         field.setAccessible(true); // field is private
         
         try {
            value = field.get(entity);
         } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException(e);
         }
         
         // @Id takes precedence over @Column: a field with both is treated only as the id and
         // never becomes an attribute.
         if (idAnnotation != null) {
            if (id != null) {
               throw new IllegalArgumentException(
                  "More then a single @" + Id.class.getSimpleName() + 
                  " found in " + clazz.getName()
               );
            }

            if (relAnnotation != null) {
               throw new IllegalArgumentException(
                  clazz.getName() + "." + field.getName() + " cannot be both a relation and ID"
               );
            }
            
            if (fieldType != String.class) {
               throw new IllegalArgumentException(
                  clazz.getName() + "." + field.getName() + 
                  " is an ID and should be of type String" +
                  " (not " + fieldType.getName() + ")"
               );
            }

            // field @Id is of type String
            id = (String)value;

            // The null check comes last, after duplicate, relation and type checks, so a null id
            // is reported only for an otherwise valid id declaration.
            if (id == null) {
               throw new IllegalArgumentException(clazz.getName() + "." + field.getName() + " cannot be null");
            }
            
         } else if (columnAnnotation != null) {
            // The trimmed column name becomes either the attribute key or the name given to
            // RelatedResource.
            AnyPrimitive v = null;
            Resource.KeyValue kv;
            String name = columnAnnotation.name().trim();
            if (name.isEmpty()) {
               throw new IllegalArgumentException(clazz.getName() + "." + field.getName() + " has an empty name");
            }

            // Boxed and primitive forms of boolean, int, long and double, plus String, map to the
            // matching AnyPrimitive constructor. Any other type, for example a Date column, aborts
            // the whole conversion. A null in a boxed field is handed to the constructor
            // unchanged.
            if (relAnnotation == null) {
               // Column that has data.
               if ((fieldType == Boolean.class) || (fieldType == boolean.class)) {
                  v = new AnyPrimitive((Boolean)value);
               } else if ((fieldType == Integer.class) || (fieldType == int.class)) {
                  v = new AnyPrimitive((Integer)value);
               } else if ((fieldType == Long.class) || (fieldType == long.class)) {
                  v = new AnyPrimitive((Long)value);  
               } else if ((fieldType == Double.class) || (fieldType == double.class)) {
                  v = new AnyPrimitive((Double)value);
               } else if (fieldType == String.class) {
                  v = new AnyPrimitive((String)value);
               } else {
                  throw new IllegalArgumentException(
                     clazz.getName() + "." + field.getName() +
                     " is of non supported type [" + fieldType + "]"
                  );
               }

               kv = new Resource.KeyValue(name, v);
               attributes.add(kv);
            } else {
               // Column has a relation to a resourceId
               if (field.getType() != String.class) {
                  throw new IllegalArgumentException(
                     clazz.getName() + "." + field.getName() +
                     " is a relation and should be of type String" +
                     " (not " + field.getType().getName() + ")"
                  );
               }

               // A null or blank relation value is logged and skipped rather than failing, so the
               // resource is still built without that link.
               if (StringUtils.isBlank((String)value)) {
                  LOG.warn("SKIPPING RelatedResource(" + name + ", " + value + ") - missing resourceId");
                  continue;
               }
               
               RelatedResource rr = new RelatedResource(name, (String)value);
               relations.add(rr);
            }
         } else if (relAnnotation != null) {
            // @Relation without @Column is rejected because the relation name is taken from the
            // column annotation.
            throw new IllegalArgumentException(
               "Found @" + Relation.class.getSimpleName() + " " +
               clazz.getName() + "." + field.getName() + " without @" +
               Column.class.getSimpleName()
            );
         } else {
            // Fields with no recognised annotation only produce a warning and are left out of the
            // resource.
            LOG.warn(
               "Field " + clazz.getName() + "." + field.getName() + " is not any of" +
               " @" + Id.class.getSimpleName() + "or @" + Column.class.getSimpleName()
            );
         }
      }

      // At least one plain attribute is required, so an entity holding only an id and relations is
      // rejected.
      if (attributes.isEmpty()) {
         throw new IllegalArgumentException("No attributes found in " + clazz.getName());
      }
      
      // If an entity don't have an 'id' field, then resourceId will be null
      
      LOG.trace("new Resource(" + resourceType + ", " + id + ", " + attributes + ", " + relations + ")");
      // Element order follows getDeclaredFields, which does not guarantee declaration order, so
      // callers should not rely on the order of the attribute and relation arrays.
      return new Resource(
         resourceType,
         id,
         attributes.toArray(new Resource.KeyValue[attributes.size()]),
         relations.toArray(new RelatedResource[relations.size()])
      );
   }
   
}
