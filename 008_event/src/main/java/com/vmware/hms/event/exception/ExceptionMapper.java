/*
 * Converts between JVSL exceptions and ExceptionInfo trees. createExceptionInfo wraps the
 * exception in an ExceptionInfoWrapper and copies the wrapper's getters into a new ExceptionInfo
 * tree. createException does the reverse: it turns an ExceptionInfo tree into a wrapper tree and
 * asks the root wrapper for the exception. Both directions recurse through the cause and every
 * fault property value. Both also turn a null or empty property set into null, so an empty set
 * comes back as null after a round trip. All methods are static and no state is kept between
 * calls.
 */
package com.vmware.hms.event.exception;

import com.vmware.jvsl.util.exception.mapper.ExceptionInfoFaultProperty;
import com.vmware.jvsl.util.exception.mapper.ExceptionInfoProperty;
import com.vmware.jvsl.util.exception.mapper.ExceptionInfoWrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility class to convert JVSL exceptions into a HMS specific data.
 */
public class ExceptionMapper {

   /**
    * Converts JVSL exception into an HMS specific data.
    *
    * @param e a JVSL exception to be converted
    * @return an {@link ExceptionInfo} object build from the JVSL exception object
    */
   public static ExceptionInfo createExceptionInfo(Exception e) {

      // Because the argument is a wrapper, this resolves to the private
      // createException(ExceptionInfoWrapper), which returns an ExceptionInfo despite its name.
      return createException(new ExceptionInfoWrapper(e));
   }

   /**
    * Converts an {@link ExceptionInfo} into a JVSL exception.
    *
    * @return a JVSL exception
    */
   public static Exception createException(ExceptionInfo ei) {

      // Builds the whole wrapper tree first; only the root's getException is called, so nested
      // causes and fault values reach it through the wrapper constructor arguments.
      ExceptionInfoWrapper eiw = createExceptionInfoWrapper(ei);

      return eiw.getException();
   }

   /**
    * A null input returns null, which ends the recursion at the last cause or at a fault property
    * with no value.
    */
   private static ExceptionInfoWrapper createExceptionInfoWrapper(ExceptionInfo ei) {

      if (ei == null) {
         return null;
      }

      // The cause and both property sets are converted before this wrapper is built, depth-first;
      // a chain of three causes gives three nested calls before the outermost constructor runs.
      ExceptionInfoWrapper fe = new ExceptionInfoWrapper(ei.getTypeName(), ei.getMessage(),
            createExceptionInfoWrapper(ei.getCause()), createExceptionInfoProperties(ei.getProperties()),
            createExceptionInfoFaultProperties(ei.getFaultProperties()));

      return fe;
   }

   private static ExceptionInfoProperty createExceptionInfoProperty(ExceptionInfo.Property p) {

      return new ExceptionInfoProperty(p.getName(), p.getValue(), p.getType());
   }

   private static Set<ExceptionInfoProperty> createExceptionInfoProperties(Set<ExceptionInfo.Property> properties) {

      // Null and empty both yield null, not an empty set; e.g. an ExceptionInfo with an empty
      // properties set maps to a wrapper with null properties.
      if (properties == null || properties.isEmpty()) {
         return null;
      }

      // A HashSet keeps no iteration order, and entries that ExceptionInfoProperty treats as equal
      // collapse into one.
      Set<ExceptionInfoProperty> result = new HashSet<>();

      for (ExceptionInfo.Property pe : properties) {
         result.add(createExceptionInfoProperty(pe));
      }

      return result;
   }

   private static ExceptionInfoFaultProperty createExceptionInfoFaultProperty(ExceptionInfo.FaultProperty fp) {

      // The value goes through createExceptionInfoWrapper, so a null value stays null and a
      // non-null one brings its whole nested tree.
      return new ExceptionInfoFaultProperty(fp.getName(), createExceptionInfoWrapper(fp.getValue()), fp.getType());
   }

   private static Set<ExceptionInfoFaultProperty> createExceptionInfoFaultProperties(
         Set<ExceptionInfo.FaultProperty> faultProperties) {

      if (faultProperties == null || faultProperties.isEmpty()) {
         return null;
      }

      Set<ExceptionInfoFaultProperty> result = new HashSet<>();

      for (ExceptionInfo.FaultProperty fpe : faultProperties) {
         result.add(createExceptionInfoFaultProperty(fpe));
      }

      return result;
   }

   /**
    * Mirror of createExceptionInfoWrapper: null gives null, and the cause and property sets are
    * converted recursively before the ExceptionInfo is constructed.
    */
   private static ExceptionInfo createException(ExceptionInfoWrapper eiw) {

      if (eiw == null) {
         return null;
      }

      return new ExceptionInfo(eiw.getTypeName(), eiw.getMessage(),
            createException(eiw.getCause()), createProperties(eiw.getProperties()),
            createFaultProperties(eiw.getFaultProperties()));
   }

   private static Set<ExceptionInfo.Property> createProperties(Set<ExceptionInfoProperty> properties) {

      if (properties == null || properties.isEmpty()) {
         return null;
      }

      // ExceptionInfo.Property does not override equals or hashCode, so every converted entry
      // stays a separate member of this set.
      Set<ExceptionInfo.Property> result = new HashSet<>();

      for (ExceptionInfoProperty pe : properties) {
         result.add(createProperty(pe));
      }

      return result;
   }

   private static ExceptionInfo.Property createProperty(ExceptionInfoProperty pe) {

      return new ExceptionInfo.Property(pe.getName(), pe.getValue(), pe.getType());
   }

   private static Set<ExceptionInfo.FaultProperty> createFaultProperties(Set<ExceptionInfoFaultProperty> properties) {

      if (properties == null || properties.isEmpty()) {
         return null;
      }

      Set<ExceptionInfo.FaultProperty> result = new HashSet<>();

      for (ExceptionInfoFaultProperty fpe : properties) {
         result.add(createFaultProperty(fpe));
      }

      return result;
   }

   private static ExceptionInfo.FaultProperty createFaultProperty(ExceptionInfoFaultProperty fpe) {

      // Recurses through createException, so a nested fault value becomes its own ExceptionInfo
      // tree, or null when absent.
      return new ExceptionInfo.FaultProperty(fpe.getName(), createException(fpe.getValue()), fpe.getType());
   }
}
