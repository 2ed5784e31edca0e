/*
 * Converts a Java exception into a tree of persistable rows and rebuilds an exception from those
 * rows. Exceptions pass through ExceptionInfoWrapper. The private wrapper constructor copies the
 * type name and message, turns each plain property into a PropertyEntity and each fault-valued
 * property into a FaultPropertyEntity holding its own nested FaultEntity, and recurses down the
 * cause chain. createExceptionWrapper and the entity-to-wrapper convert overloads walk the same
 * tree back into a wrapper. getException caches that wrapper in a transient field, so it is
 * rebuilt at most once per loaded instance.
 */
package com.vmware.hms.db.entities;

import com.vmware.jvsl.util.exception.mapper.ExceptionInfoFaultProperty;
import com.vmware.jvsl.util.exception.mapper.ExceptionInfoProperty;
import com.vmware.jvsl.util.exception.mapper.ExceptionInfoWrapper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(indexes = { @Index(name = "Idx_Fault_Cause", columnList = "cause_entityid") })
public class FaultEntity extends BaseEntity implements Serializable {

   // Sets the declared length of the message column; the wrapper constructor cuts longer messages
   // to this length so they fit.
   private static final int MAX_MESSAGE_LENGTH = 2000;
   private static final long serialVersionUID = 1L;

   @Id
   @GeneratedValue(strategy = GenerationType.AUTO)
   private int entityId;
   @Column(nullable = false)
   private String typeName;
   @Column(length=MAX_MESSAGE_LENGTH)
   private String message;
   // Cascade ALL persists and removes the whole cause chain with the outer fault; NotFound IGNORE
   // makes Hibernate load a missing cause row as null instead of failing.
   @OneToOne(cascade = CascadeType.ALL)
   @JoinColumn(foreignKey = @ForeignKey(name="FK_Fault_Cause"))
   @NotFound(action = NotFoundAction.IGNORE)
   private FaultEntity cause;
   // Unidirectional one-to-many: the fault_entityId foreign key lives in the property table, and
   // eager fetching means getException can rebuild the exception without a later lazy load.
   @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
   @JoinColumn(name = "fault_entityId", foreignKey = @ForeignKey(name="FK_Fault_Properties"))
   private final Set<PropertyEntity> properties;
   @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
   @JoinColumn(name = "fault_entityId", foreignKey = @ForeignKey(name="FK_Fault_FaultProperties"))
   private final Set<FaultPropertyEntity> faultProperties;
   // Not stored; it is null after the persistence provider loads a row, and getException fills it
   // on first use.
   @Transient
   private ExceptionInfoWrapper exceptionWrapper;

   // No-argument constructor for the persistence provider.
   private FaultEntity() {
      this.properties = new HashSet<PropertyEntity>();
      this.faultProperties = new HashSet<FaultPropertyEntity>();
   }

   // Used to recursively create nested FaultEntities.
   private FaultEntity(ExceptionInfoWrapper exceptionInfoWrapper) {
      this.properties = new HashSet<PropertyEntity>();
      this.faultProperties = new HashSet<FaultPropertyEntity>();
      // Keeps the wrapper the fault came from, so getException on a freshly converted fault
      // returns that wrapper's exception without rebuilding it.
      this.exceptionWrapper = exceptionInfoWrapper;

      this.typeName = exceptionInfoWrapper.getTypeName();
      String wrappedMessage = exceptionInfoWrapper.getMessage();
      this.message = (wrappedMessage != null && wrappedMessage.length() > MAX_MESSAGE_LENGTH)
            ? wrappedMessage.substring(0, MAX_MESSAGE_LENGTH) : wrappedMessage;
      this.cause = null;

      Set<ExceptionInfoProperty> wrapperProperties = exceptionInfoWrapper.getProperties();
      for (ExceptionInfoProperty prop : wrapperProperties) {
         PropertyEntity property = convert(prop);
         this.properties.add(property);
      }

      Set<ExceptionInfoFaultProperty> wrapperFaultProperties = exceptionInfoWrapper.getFaultProperties();
      for (ExceptionInfoFaultProperty prop : wrapperFaultProperties) {
         FaultPropertyEntity faultProperty = convert(prop);
         this.faultProperties.add(faultProperty);
      }

      // Recurses once per link, so a cause chain of depth three yields three nested FaultEntity
      // objects joined through cause.
      ExceptionInfoWrapper wrappedCause = exceptionInfoWrapper.getCause();
      if (wrappedCause != null) {
         this.cause = new FaultEntity(wrappedCause);
      }
   }

   /**
    * Converts an exception to an Fault entity that can be persisted.
    */
   public FaultEntity(Exception exception) {
      this(new ExceptionInfoWrapper(exception));
   }

   public FaultEntity(String typeName,
                      String message,
                      FaultEntity cause,
                      Set<PropertyEntity> properties,
                      Set<FaultPropertyEntity> faultProperties) {
      // A null set becomes an empty one, so the final fields and the loops in
      // createExceptionWrapper never see null.
      if (properties == null) {
         properties = new HashSet<PropertyEntity>();
      }
      if (faultProperties == null) {
         faultProperties = new HashSet<FaultPropertyEntity>();
      }

      this.typeName = typeName;
      this.message = message;
      this.cause = cause;
      // The caller's sets are kept by reference, not copied, and the wrapper is built right below,
      // so later edits to these sets do not reach the exception returned by getException.
      this.properties = properties;
      this.faultProperties = faultProperties;
      // A cached exception wrapper used to build the final exception.
      this.exceptionWrapper = createExceptionWrapper(this);
   }

   // Mirrors the wrapper constructor in reverse: it converts both property sets, recurses into the
   // cause, and assembles a new wrapper, with no caching at any level.
   private ExceptionInfoWrapper createExceptionWrapper(FaultEntity faultEntity) {
      Set<ExceptionInfoProperty> wrapperProperties = new HashSet<>();
      for (PropertyEntity prop : faultEntity.properties) {
         ExceptionInfoProperty property = convert(prop);
         wrapperProperties.add(property);
      }

      Set<ExceptionInfoFaultProperty> wrappedFaultProperties = new HashSet<>();
      for (FaultPropertyEntity prop : faultEntity.faultProperties) {
         ExceptionInfoFaultProperty property = convert(prop);
         wrappedFaultProperties.add(property);
      }

      ExceptionInfoWrapper wrappedCause = null;
      if (faultEntity.cause != null) {
         wrappedCause = createExceptionWrapper(faultEntity.cause);
      }

      ExceptionInfoWrapper result =
         new ExceptionInfoWrapper(faultEntity.typeName, faultEntity.message, wrappedCause,
                                  wrapperProperties, wrappedFaultProperties);

      return result;
   }

   private FaultPropertyEntity convert(ExceptionInfoFaultProperty faultProperty) {
      FaultPropertyEntity result = new FaultPropertyEntity();
      result.setName(faultProperty.getName());
      result.setType(faultProperty.getType());
      // Starts with no value, and sets one only when the wrapper property has a fault value, which
      // becomes its own recursively built FaultEntity.
      result.setFaultValue(null);

      ExceptionInfoWrapper faultPropertyValue = faultProperty.getValue();
      if (faultPropertyValue != null) {
         FaultEntity faultValue = new FaultEntity(faultPropertyValue);
         result.setFaultValue(faultValue);
      }

      return result;
   }

   private PropertyEntity convert(ExceptionInfoProperty property) {
      PropertyEntity result = new PropertyEntity();
      result.setName(property.getName());
      result.setValue(property.getValue());
      result.setType(property.getType());

      return result;
   }

   private ExceptionInfoFaultProperty convert(FaultPropertyEntity property) {
      ExceptionInfoWrapper value = null;

      // A property without a fault value maps to a wrapper property whose value is null.
      FaultEntity faultValue = property.getFaultValue();
      if (faultValue != null) {
         value = createExceptionWrapper(faultValue);
      }

      return new ExceptionInfoFaultProperty(property.getName(), value, property.getType());
   }

   private ExceptionInfoProperty convert(PropertyEntity property) {
      return new ExceptionInfoProperty(property.getName(), property.getValue(), property.getType());
   }

   public int getEntityId() {
      return this.entityId;
   }

   public String getTypeName() {
      return this.typeName;
   }

   public String getMessage() {
      return this.message;
   }

   public FaultEntity getCause() {
      return this.cause;
   }

   public Set<PropertyEntity> getProperties() {
      return this.properties;
   }

   public Set<FaultPropertyEntity> getFaultProperties() {
      return this.faultProperties;
   }

   /**
    * Creates an Java Exception implementation to represent the current exception data.
    * @return the exception built from this fault's data
    */
   public Exception getException() {
      // Covers instances loaded from the database, where the transient wrapper starts null; later
      // calls reuse the cached wrapper.
      if (this.exceptionWrapper == null) {
         this.exceptionWrapper = createExceptionWrapper(this);
      }

      return this.exceptionWrapper.getException();
   }

}
