/*
 * Converts any Java throwable, together with its cause chain, into a chain of Vmodl faults that
 * HMS, or one given managed method, is allowed to throw. toVmodlFault first flattens the chain
 * into an ExceptionInfo.List. It keeps the head if the method accepts it; otherwise it puts an
 * HmsRuntimeFault in front. Every element that HMS cannot throw is swapped for a fault class taken
 * from an ordered lookup table. The list is then rebuilt into linked fault objects.
 * isConversionNeeded runs the same checks without building anything, and
 * toVmodlFaultAndLogIfConverted joins the two with logging. The table is built and checked once,
 * at class load, and extra consistency checks run only while a file named "debug" exists in the
 * working directory.
 */
package com.vmware.hms.fault;

import com.vmware.hms.util.vmodl.VmodlCompatibilityChecker;
import com.vmware.jvsl.util.ArgumentChecker;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.fault.DatabaseError;
import com.vmware.vim.binding.hbr.replica.fault.HbrFault;
import com.vmware.vim.binding.hbr.replica.fault.HbrRuntimeFault;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.NoResources;
import com.vmware.vim.binding.hms.fault.ReconfigureReplicationFault;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.vmomi.core.types.ComplexType;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains a centralized conversion
 * from Java exceptions to Vim/Hms faults
 *
 * Faults are always starting from java.lang.Throwable, so this conversion
 * is handling comparisons upwards the Java Exception class hierarchy as well.
 *
 * Main entry point is:
 * {@link #toVmodlFault(Throwable, ManagedMethod)}
 *
 */
public class ExceptionToFaultConverter
{


   /**
    * Wraps one object that is a MethodFault or a RuntimeFault, so that code walking a chain can
    * read and set the fault properties without knowing which base it has. Each accessor tests
    * RuntimeFault first and otherwise casts to MethodFault, so a wrapped object of neither kind
    * fails with ClassCastException.
    */
   public static class Fault
   {
      private static final long serialVersionUID = 1L;
      /**
       * The wrapped fault, set only by the constructors. Both constructor parameter types can be
       * assigned to Exception without a cast, so both fault bases are Exception subtypes.
       */
      private Exception f;


      public Fault(MethodFault f) {
         this.f = f;
      }

      public Fault(RuntimeFault f) {
         this.f = f;
      }

      /**
       * Used where the static type is only Throwable, as when walking a mixed cause chain; a
       * non-fault argument is rejected instead of being stored.
       */
      public Fault(Throwable f) {
         boolean isMethodFault       = f instanceof MethodFault;
         boolean isRuntimeFault      = f instanceof RuntimeFault;
         if (isMethodFault || isRuntimeFault) {
            this.f = (Exception)f;
         } else {
            // Not a fault: the cast throws ClassCastException (NullPointerException for null)
            ((MethodFault) f).getClass();
         }
      }

      /**
       * A wrapped object of neither base is ignored here; the other setters would throw
       * ClassCastException instead.
       */
      public void setMessage(String message) {
         if (f instanceof RuntimeFault) {
            ((RuntimeFault) f).setMessage(message);
         } else if (f instanceof MethodFault){
            ((MethodFault) f).setMessage(message);
         }
      }

      /**
       * Returns the Vmodl faultCause property, which is separate from Throwable.getCause();
       * ExceptionInfo.List follows this property for fault elements and getCause() for all others.
       */
      public Exception getFaultCause() {
         if( f instanceof RuntimeFault) {
            return ((RuntimeFault) f).getFaultCause();
         } else {
            return ((MethodFault) f).getFaultCause();
         }
      }

      public void setFaultCause(Exception fault)  {
         if( f instanceof RuntimeFault) {
            ((RuntimeFault) f).setFaultCause(fault);
         } else {
            ((MethodFault) f).setFaultCause(fault);
         }
      }

      public LocalizableMessage[] getFaultMessage() {
         if( f instanceof RuntimeFault) {
            return ((RuntimeFault) f).getFaultMessage();
         } else {
            return ((MethodFault) f).getFaultMessage();
         }
      }

      public void setFaultMessage(LocalizableMessage[] faultMsg) {
         if( f instanceof RuntimeFault) {
            ((RuntimeFault) f).setFaultMessage(faultMsg);
         } else {
            ((MethodFault) f).setFaultMessage(faultMsg);
         }
      }

      /**
       * Delegates to Throwable.initCause, which throws IllegalStateException when a cause is
       * already set and IllegalArgumentException when the cause is the fault itself; toException
       * catches both.
       */
      public synchronized Throwable initCause(Throwable cause) {
         return f.initCause(cause);
      }

      public void setStackTrace(StackTraceElement[] stackTrace) {
         f.setStackTrace(stackTrace);
      }

      public boolean isRuntimeFault() {
         return f instanceof RuntimeFault;
      }

      public boolean isMethodFault() {
         return f instanceof MethodFault;
      }

      /**
       * Returns the wrapped object itself, not a copy, so it can be linked into a chain as a fault
       * cause.
       */
      public Exception get() {
         return this.f;
      }

      /**
       * Unchecked cast; call only after isMethodFault() has returned true.
       */
      public MethodFault getAsMethodFault() {
         return (MethodFault) this.f;
      }

      /**
       * Unchecked cast; call only after isRuntimeFault() has returned true.
       */
      public RuntimeFault getAsRuntimeFault() {
         return (RuntimeFault) this.f;
      }

      @Override
      public String toString() {
         // String concatenation turns a null field into "null" instead of throwing.
         return ""+f;
      }
   }

   /**
    * Utility class to perform some tests on fault types
    * and calculate if faults can actually be thrown by HMS.
    */
   public static class Helper
   {
      /**
       * These four binding package names, together with the ignored field set, configure the
       * checker used by canThrowAndHmsVmodlCompatible and isConversionNeededRecursive.
       */
      private static final String VMODL_PACKAGE_NAME = "com.vmware.vim.binding.vmodl";
      private static final String VIM_PACKAGE_NAME = "com.vmware.vim.binding.vim";
      private static final String HMS_PACKAGE_NAME = "com.vmware.vim.binding.hms";
      private static final String HMSDRS_PACKAGE_NAME = "com.vmware.vim.binding.hmsdrs";

      /**
       * faultCause is passed to the checker as a field to ignore; the converter checks each cause
       * on its own while it walks the chain.
       */
      private static final Set<String> VMODL_FIELDS_TO_IGNORE = new HashSet<String>(Arrays.asList("faultCause"));
      /**
       * Shared by every static check in the class. It checks the actual fault instance, while the
       * other Helper methods look only at classes.
       */
      private static VmodlCompatibilityChecker hmsVmodlCompatibilityChecker =
            new VmodlCompatibilityChecker(Arrays.asList(VMODL_PACKAGE_NAME,VIM_PACKAGE_NAME,HMS_PACKAGE_NAME,HMSDRS_PACKAGE_NAME),
                                          VMODL_FIELDS_TO_IGNORE);


      /**
       * Looks the class up in the global VLSI type map. The result can be null for a class the map
       * does not know, so callers either null-check it or pass only classes already known to be
       * faults.
       */
      public static VmodlType getVmodlType(Class<? extends Throwable> clazz) {
         VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
         return typeMap.getVmodlType(clazz);
      }




      /**
       * This method is calculating if provided class represents a fault that would
       * be thrown in Vmodl.
       *
       * Note: {@link MethodFault} and {@link RuntimeFault} are the two main fault bases.
       */
      public static boolean isFault(Class<? extends Throwable> clazz) {

         // A pure class-level test: plain Java exceptions such as IllegalStateException give false
         // even though they are Throwables.
         boolean res=  MethodFault.class.isAssignableFrom(clazz) ||
                       RuntimeFault.class.isAssignableFrom(clazz);

         // Debug-only cross-check that a class inheriting a fault base is also registered in the
         // type map with kind FAULT.
         if (DebugHelper.isDebug() && (res==true)) {
            if (DebugHelper.isDebug()) {
               VmodlType.Kind kind = getVmodlType(clazz).getKind();
               if (VmodlType.Kind.FAULT!=kind) {
                  DebugHelper.reportBuggyImplementation(clazz.getName() + "  inherits a fault but VmodlType.Kind is not FAULT!");
               }
            }
         }

         return res;
      }


      /**
       * A null throwable counts as not a fault.
       */
      public static boolean isFault(Throwable t) {
         boolean res = false;
         if (t!=null) res = isFault(t.getClass());
         return res;
      }




      /**
       * HMS may throw any fault outside the HBR hierarchy. For example, vim InvalidLogin gives
       * true and the HBR AlreadyLoggedIn gives false.
       */
      public static boolean canHmsThrow(Class<? extends Throwable> clazz) {

         return isFault(clazz) && !isHbrFault(clazz);
      }


      /**
       * The ancestry is checked in the Vmodl type hierarchy, not the Java one, through
       * isFaultAssignableFrom.
       */
      public static boolean isHbrFault(Class<? extends Throwable> clazz) {
         boolean res = false;

         if (isFault(clazz)) {
            res =    isFaultAssignableFrom(HbrFault.class,        clazz) ||
                     isFaultAssignableFrom(HbrRuntimeFault.class, clazz);
         }

         return res;
      }


      /**
       * Returns false whenever either class is not a fault, even if Java assignability holds, so
       * (Exception, Exception) gives false. Otherwise ComplexType.isA decides on the registered
       * Vmodl types.
       */
      private static boolean isFaultAssignableFrom(Class<? extends Throwable> potentialParent, Class<? extends Throwable> potentialChild) {
         if (!isFault(potentialParent) ||
             !isFault(potentialChild))
         {
            return false;
         }

         VmodlType childInVmodl  = getVmodlType(potentialChild);
         VmodlType parentInVmodl = getVmodlType(potentialParent);
         // Both lookups succeed here because both classes passed isFault, and fault types are
         // registered as complex types.
         if (((ComplexType)childInVmodl).isA((ComplexType)parentInVmodl)) {
            return true;
         }
         return false;
      }


      /**
       * Runtime faults are always allowed unless they belong to the HBR hierarchy. Method faults
       * must be a declared fault of the method or a subtype of one. On the login method,
       * HmsRuntimeFault gives true without being declared, while an undeclared
       * ImageAlreadyExistsFault gives false. A non-fault class is neither runtime nor known to the
       * type map, so it gives false.
       */
      public static boolean canMethodThrow(Class<? extends Throwable> clazz, ManagedMethod method) {

         VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
         boolean isDeclared=false;
         // Starts as true so that the runtime-fault clause below can only pass after an explicit
         // isHbrFault check on the runtime path.
         boolean isHbrFault=true;


         boolean isRuntimeFault = isFaultAssignableFrom(RuntimeFault.class, clazz);
         if (isRuntimeFault) {
            isHbrFault = isHbrFault(clazz);
            if (DebugHelper.isDebug()) {
               ComplexType vlsiFault = (ComplexType)typeMap.getVmodlType(clazz);
               if (vlsiFault==null) {
                  DebugHelper.reportBuggyImplementation("Fault is a RuntimeFault, and VLSI does not know about it:"+clazz);
               }
            }
         } else {
            // The type map returns null for plain Java exceptions, which then skip the
            // declared-faults loop and stay undeclared.
            ComplexType vlsiFault = (ComplexType)typeMap.getVmodlType(clazz);
            if ( vlsiFault != null) {
               for(VmodlType declaredFault : method.getFaults()) {
                  // isA also accepts subtypes of a declared fault, so declaring a base fault
                  // allows all of its descendants.
                  if (vlsiFault.isA((ComplexType)declaredFault)) {
                     isDeclared=true;
                     break;
                  }
               }
            }
         }


         // Checking:
         //    - if the fault we are trying to throw is declared in the faultList of the method
         //    - if not, if the fault is a RuntimeFault
         //      - in case of runtime faults, we want to make sure that we never throw a Hbr one
         if (isDeclared || (!isHbrFault && isRuntimeFault)) {
            return true;
         }

         return false;
      }


      /**
       * A null method means no method signature applies, and only the HMS-wide rule of canHmsThrow
       * is used.
       */
      static boolean canThrow(Class<? extends Throwable> t, ManagedMethod method) {

         if (method != null) {
            return (canMethodThrow(t, method));
         } else {
            return (canHmsThrow(t));
         }
      }

      /**
       * Needs both the class-level permission and the instance-level compatibility check on t.
       * Callers pass t's own class, or the class the element stands for.
       */
      static boolean canThrowAndHmsVmodlCompatible(Class<? extends Throwable> clazz, Throwable t,
                                                   ManagedMethod method) {

         if (canThrow(clazz, method) && hmsVmodlCompatibilityChecker.isCompatibleObject(t)) {
            return true;
         }
         return false;
      }

      /**
       * Null-safe copy of the array. StackTraceElement instances are immutable, so sharing them
       * between copies is harmless.
       */
      public static StackTraceElement[] clone(StackTraceElement[] st) {
         if (st!=null) {
            return st.clone();
         }
         return null;
      }

   }

   public static class DebugHelper
   {
      /**
       * Every report below goes to this "hms.debug" logger at error level, including reportInfo.
       */
      public static final Logger log = LoggerFactory.getLogger("hms.debug");
      /**
       * A relative path, resolved against the process working directory.
       */
      public static final File debugCheck =  new File("debug");

      /**
       * Checks the file system on every call, so creating or deleting the file switches debug
       * checks on or off while the process runs.
       */
      public static boolean isDebug() {
         return debugCheck.exists();
      }

      /**
       * A fresh RuntimeFault is built only to capture the current call stack for the log line; it
       * is never thrown.
       */
      public static void reportBuggyImplementation(String message) {
         log.error("Bug found : "+message+"\r\n"+
                   "\t at "+Exceptions.getCustomStackTrace(new RuntimeFault(), "\t at ", true, 1));
      }

      /**
       * Exceptions.getCallerMethod(0) supplies the method name that is put before the message.
       */
      public static void reportBuggyImplementation(String message, Throwable t) {
         log.error("Bug found in " + Exceptions.getCallerMethod(0) + " : " + message, t);
      }


      public static void reportInfo(String message, Throwable t) {
         log.error(Exceptions.getCallerMethod(0)+" : "+message, t);
      }

      public static void reportInfo(String message) {
         log.error(Exceptions.getCallerMethod(0)+" : "+message);
      }


      /**
       * Same as the one-argument form but without a message, logging only where it was called
       * from.
       */
      public static void reportBuggyImplementation() {
         log.error("Bug found at "+Exceptions.getCustomStackTrace(new RuntimeFault(), "\t at ", true, 1));
      }
   }


   /**
    * Holds a flat, head-first snapshot of a throwable chain, which the converter edits element by
    * element before building real fault objects again.
    */
   public static class ExceptionInfo
   {
      /**
       * Pairs a source throwable with the class that should appear in the rebuilt chain. The two
       * differ when the element stands for a replacement fault type.
       */
      public static class Element implements Cloneable
      {
         /**
          * A private copy of the source's stack trace, so later changes to the source do not
          * affect it.
          */
         private final StackTraceElement[] st;
         /**
          * The class toException will produce for this element. It is the only mutable field.
          */
         private Class<? extends Throwable> theClass;
         private final Throwable source;
         private final String message; // In some cases, the constructor signature does not provide a message in it

         /**
          * st is printed through its array identity, not its elements.
          */
         @Override
         public String toString() {
            return super.toString()+" : \r\n"+
                   "\t" +theClass+" : "+st;
         }


         /**
          * Lets the converter keep a source's trace and message while naming a different target
          * class.
          */
         public Element(Throwable t, StackTraceElement[] st, Class<? extends Throwable> theClass, String message) {
            this.st        = Helper.clone(st);
            this.theClass  = theClass;
            this.source    = t;
            this.message   = message;
         }

         /**
          * Takes the class, message and a copy of the trace from t itself. A null t throws
          * NullPointerException.
          */
         public Element(Throwable t) {
            this.st        = Helper.clone(t.getStackTrace());
            this.theClass  = t.getClass();
            this.source    = t;
            this.message   = t.getMessage();
         }


         public StackTraceElement[] getStackTrace() {
            return st;
         }

         /**
          * Throwable.setStackTrace rejects a null array, so toException uses this form for
          * elements built without a trace.
          */
         public StackTraceElement[] getStackTraceAsArrayEvenIfNull() {
            if (st==null) {
               return new StackTraceElement[0];
            }
            return st;
         }
         public Class<? extends Throwable> getTheClass() {
            return theClass;
         }

         public String getMessage() {
            return message;
         }

         public Throwable getSource() {
            return source;
         }

         /** Shallow copy for Element and contained stack trace array */
         @Override
         public Element clone() {
            return new Element(source,st.clone(),theClass,message);
         }

         public Element setTheClass(Class<? extends Throwable> theClass) {
            this.theClass = theClass;
            return this;
         }

         /** Return true if the source is exactly of the class this element represents */
         public boolean isSourceTypeAsTheClass() {
            // Only an exact class match counts, not a subclass. When it matches, toException
            // reuses the source object instead of creating a new one.
            if (this.source!=null && this.source.getClass().equals(theClass)) {
               return true;
            }
            return false;
         }

      }

      /**
       * Keeps the elements in chain order, with the outermost throwable first.
       */
      public static class List extends LinkedList<Element> implements java.util.List<Element>
      {
         private static final long serialVersionUID = 1L;

         /** This method specialized such that it will not accept nulls */
         boolean add(Throwable t) {
            return add(new Element(t));
         }

         /**
          * Faults are followed through their Vmodl faultCause and other throwables through
          * getCause(), chosen per element, so mixed chains are followed fully. For example,
          * InvalidLogin with fault cause FileNotFoundException, whose Java cause is a
          * RuntimeFault, gives three elements. The walk stops at null or when an element points to
          * itself.
          */
         public List(Throwable t) {
            Throwable current = t;
            java.util.List<Element> res = new ArrayList<Element>();

            Throwable last;

            do {
               Element el = new Element(current);
               res.add(el);
               last = current;
               if (Helper.isFault(current)) {
                  current = new Fault(current).getFaultCause();
               } else {
                  current = current.getCause();
               }
            } while (current != null && current!=last); // in case of faults we need to avoid invoking getCause() recursively

            addAll(res);
         }

         /**
          * An empty list, for building a result element by element.
          */
         public List() {
         }

         /**
          * Convert this instance to a chained Vim/Hms fault of the form:
          * <pre>
          *    [A1] -> A2 -> A3...
          * </pre>
          *
          * @return Vim/HmsFault or instance of {@link RuntimeException} in case an error has occurred during conversion
          */
         public Exception toException() {
            // Precondition: every element's class must be a fault, because each one is cast to a
            // fault base below. The check fails the call before any instance is created.
            new ArgumentChecker().
            addCheck(!hasNonFaultClass(), "Cannot convert a chain to fault if chain contains non-fault class.").
            checkAndThrow();


            try {
               // Having a head lets the first element be linked through the same code as the rest;
               // the real chain then starts at the head's fault cause.
               Fault root = new Fault(new RuntimeFault());   // placeholder head; its fault cause is the result
               Fault previous = root;

               for(Element el : this) {
                  Fault current;

                  // A reused source keeps all its own fields. Only its link to the next element is
                  // replaced below.
                  if (el.isSourceTypeAsTheClass()) {
                     current = new Fault(el.getSource());
                  } else {

                     // Needs a public no-argument constructor on the target class. Reflection
                     // failures are caught below and wrapped in RuntimeException.
                     current = new Fault(el.getTheClass().newInstance());

                     // Reset stacktrace
                     current.setStackTrace(el.getStackTraceAsArrayEvenIfNull());
                     // Falls back to the class name, so a converted fault never has an empty
                     // message when the original had none.
                     String msg;
                     if (el.getMessage() == null) {
                        msg = el.getTheClass().getName();
                     } else {
                        msg = el.getMessage();
                     }
                     current.setMessage(msg);
                  }

                  // connect and continue with the loop
                  if (previous.getFaultCause() != current.get()) {
                     // Reused source objects are changed in place, so the caller's original chain
                     // points at the converted successors afterwards.
                     previous.setFaultCause(current.get());
                     // Also sets the Java cause so that standard stack trace printing shows the
                     // chain. This fails once a cause is already set, and that is why both
                     // exceptions are swallowed.
                     try {
                        previous.initCause(current.get());
                     } catch (IllegalStateException e) {
                        // Expected
                     }
                     catch (IllegalArgumentException e) {
                        // Expected
                     }
                  }
                  // After the loop, the last element keeps whatever fault cause its reused source
                  // already had.
                  previous = current;
               }
               // The head's fault cause is the first real element.
               return root.getFaultCause();

            } catch (Exception e) {
               // Reached only on failures inside the rebuild, mostly from reflection. The
               // precondition failure above is raised before this try.
               throw new RuntimeException("Could not convert "+this, e);
            }
         }


         /**
          * Returns true if this list contains
          * a class different than one of these:
          *   {@link RuntimeFault}
          *   {@link MethodFault}
          */
         public boolean hasNonFaultClass() {
            // Looks only at each element's target class, not at its source. An empty list gives
            // false.
            for(Element el : this) {
               Class<? extends Throwable> theClass = el.getTheClass();
               boolean isRuntimeFault = RuntimeFault.class.isAssignableFrom(theClass);
               boolean isMethodFault = MethodFault.class.isAssignableFrom(theClass);

               if (!isRuntimeFault && !isMethodFault) {
                  return true;
               }
            }
            return false;
         }
      }
   }

   /**
    * Keys are Java throwable classes and values are fault classes. Insertion order matters because
    * lookup takes the first key that is assignable from the given class.
    */
   private static class Java2VmodlFaultMap extends LinkedHashMap<Class<? extends Throwable>,Class<? extends Throwable>>
   {
      private static final long serialVersionUID = 1L;


      @Override
      public Class<? extends Throwable> put(Class<? extends Throwable> key, Class<? extends Throwable> value)
      {
         // A duplicate key is logged and rejected, so a repeated entry in the static block stops
         // class initialization instead of silently replacing an earlier mapping.
         if (containsKey(key))
         {
            DebugHelper.reportBuggyImplementation("You are not allowed to insert the same key (" + key + ") more than once.");
            throw new IllegalArgumentException( Exceptions.getCallerMethod(0) + " attempted to insert " + key + " twice.");

         }

         return super.put(key, value);
      }

      /**
       * Performs tests on the table passed as an argument.
       *
       */
      private static boolean checkIntegrity(Java2VmodlFaultMap map)
      {
         boolean res = true;

         // Checking that we are sorted smaller to larger class
         Set<Class<? extends Throwable>> keys = map.keySet();
         // For each key, only the keys inserted before it are scanned. Placing Throwable first,
         // for example, would flag every later key as a child that comes after its parent.
         for(Class<? extends Throwable> e : keys) {

            for (Class<? extends Throwable> parent : keys) {
               // Reaching the key itself ends the scan, so only earlier entries are compared.
               if (e == parent) break;
               if (parent.isAssignableFrom(e)) {
                  res = false;
                  DebugHelper.reportBuggyImplementation("Exception-to-fault map contains child-after-parent entry. Child " + e + ", parent " + parent);
               }
            }
         }

         // Checking consistency of result mappings with what HMS can handle
         Collection<Class<? extends Throwable>> values = map.values();
         // Every target must pass canHmsThrow, meaning it is a fault outside the HBR hierarchy, so
         // a mapped result never needs converting again.
         for (Class<? extends Throwable> value : values) {
            if (!Helper.canHmsThrow(value)) {
               res = false;
               DebugHelper.reportBuggyImplementation("Exception-to-fault map contains a result-fault which cannot be thrown by HMS. Fault is " + value);
            }
         }

         return res;
      }

   }

   /**
    * Set once by the static block below and read by toVmodlFaultType.
    */
   private static final Java2VmodlFaultMap exception2faultMap;

   static {

      // Entries go from specific to general. The HBR-specific keys come before the MethodFault
      // key, and Throwable comes last as the catch-all, which makes every throwable class resolve
      // to some fault.
      Java2VmodlFaultMap map = new Java2VmodlFaultMap();

      // Maps the HBR fault to its vim counterpart, which the integrity check requires to be
      // HMS-throwable.
      map.put(com.vmware.vim.binding.hbr.replica.fault.DatabaseError.class,       com.vmware.vim.binding.vim.fault.DatabaseError.class);
      map.put(java.io.FileNotFoundException.class,                                com.vmware.vim.binding.vim.fault.FileNotFound.class);
      map.put(IllegalStateException.class,                                        com.vmware.vim.binding.vim.fault.InvalidState.class);
      map.put(IllegalArgumentException.class,                                     com.vmware.vim.binding.vmodl.fault.InvalidArgument.class);
      map.put(com.vmware.vim.binding.hbr.replica.fault.InvalidLogin.class,        com.vmware.vim.binding.vim.fault.InvalidLogin.class);
      map.put(UnsupportedOperationException.class,                                com.vmware.vim.binding.vmodl.fault.NotImplemented.class);
      // The keys are Throwable classes, so Errors such as OutOfMemoryError can be mapped as well
      // as Exceptions.
      map.put(java.lang.OutOfMemoryError.class,                                   com.vmware.vim.binding.hms.fault.NoResources.class);


      map.put(javax.persistence.PersistenceException.class,                       com.vmware.vim.binding.vim.fault.DatabaseError.class);
      // Catches any MethodFault with no earlier key, for example an HBR method fault other than
      // DatabaseError or InvalidLogin, and maps it to HmsMethodFault.
      map.put(MethodFault.class,        com.vmware.vim.binding.hms.fault.HmsMethodFault.class);
      // Catch-all for everything left, including HBR runtime faults and plain Java exceptions such
      // as NullPointerException.
      map.put(Throwable.class,          com.vmware.vim.binding.hms.fault.HmsRuntimeFault.class);




      // Throwing from a static initializer surfaces as ExceptionInInitializerError, which leaves
      // the converter class unusable.
      if (!Java2VmodlFaultMap.checkIntegrity(map)) {
         throw new IllegalArgumentException("Exception to fault map integrity check failed.");
      }

      // Assigned only after the checks pass.
      exception2faultMap = map;
   }

   /**
    * Maps a java exception (throwable) class to the Vmodl fault class used for it:
    * the exactly matching entry if there is one, otherwise the first entry
    * whose key is assignable from the given class.
    */
   private static Class<? extends Throwable> toVmodlFaultType(Class<? extends Throwable> clazz) {

      Class<? extends Throwable> res=null;
      Class<? extends Throwable> bestMatch=null;

      // An exact key match wins outright. FileNotFoundException, for example, maps straight to vim
      // FileNotFound.
      bestMatch = exception2faultMap.get(clazz);
      if (bestMatch != null) {
         res = bestMatch;
      } else {

         Set<Map.Entry<Class<? extends Throwable>,Class<? extends Throwable>>> entrySet = exception2faultMap.entrySet();

         // Otherwise the first assignable key in insertion order wins. NumberFormatException
         // extends IllegalArgumentException and so maps to InvalidArgument. NullPointerException
         // matches no earlier key and falls through to Throwable, giving HmsRuntimeFault.
         for(Map.Entry<Class<? extends Throwable>,Class<? extends Throwable>> entry: entrySet)
         {
            Class<? extends Throwable> key = entry.getKey();
            if (!key.isAssignableFrom(clazz)) continue;
            Class<? extends Throwable> candifateFault = entry.getValue();
            if (bestMatch==null) {
               bestMatch = candifateFault;
            }
            res = candifateFault;
            break;
         }


      }



      if (res==null) {
         if (bestMatch != null) {
            res = bestMatch;
         } else {
            // Reached only when no key is assignable, which the Throwable entry prevents for as
            // long as it stays in the map.
            DebugHelper.reportBuggyImplementation("Exception-to-fault map does not contain mapping for "+clazz);
            // Setting result to the most conservative fault type compatible with the target API
            res = com.vmware.vim.binding.hms.fault.HmsRuntimeFault.class;
         }
      }

      return res;
   }



   /**
    * Take a Java exception and walk through each part.
    *
    * For each part, check if it can be thrown by Hms.
    * If not, convert
    */
   public static Exception toVmodlFault(Throwable t, ManagedMethod method) {

      // A null throwable is rejected.
      new ArgumentChecker().addCheckNotNull(t, "Throwable t").checkAndThrow();

      // Follows faultCause or getCause per element, as ExceptionInfo.List does.
      ExceptionInfo.List originalChain = new ExceptionInfo.List(t);
      ExceptionInfo.List result        = new ExceptionInfo.List();

      ExceptionInfo.Element head;
      // Always present, because a list built from a non-null throwable holds at least that
      // throwable.
      head = originalChain.get(0);
      Class<? extends Throwable> headClass = head.getTheClass();
      Throwable headSource = head.getSource();
      boolean isFirstElementProcessed=false;

      for(ExceptionInfo.Element el : originalChain) {

         ExceptionInfo.Element resultElement;
         // Different handling for the first element:
         // It needs to be the one that is checked against the method, not the
         // second one.
         if (!isFirstElementProcessed) {

            // Only the first element is checked against the method's declared faults; all later
            // ones use the HMS-wide rule.
            isFirstElementProcessed = true;

            // An accepted head is kept as-is. Its class matches its source, so toException reuses
            // the original object, and continue skips the check below for it.
            if (Helper.canThrowAndHmsVmodlCompatible(headClass,headSource, method)) {
               result.add(0,head.clone());
               continue;
            } else {

               // The head is not allowed here. An HmsRuntimeFault carrying the head's message (or
               // class name) and stack trace is put in front. It is a runtime fault outside HBR,
               // so any method may throw it. Control then falls through and the head itself is
               // checked below. An IllegalStateException("x") head therefore becomes
               // HmsRuntimeFault("x") followed by InvalidState("x").
               HmsRuntimeFault newInstance = new HmsRuntimeFault();
               String message = head.getMessage();
               if (message==null) {
                  message = head.getTheClass().getCanonicalName();
               }
               newInstance.setMessage(message);
               newInstance.setStackTrace(head.getStackTraceAsArrayEvenIfNull());

               // The source is the new instance and its class matches it, so toException uses this
               // exact object as the head.
               result.add(0,new ExceptionInfo.Element(newInstance, head.getStackTrace(), HmsRuntimeFault.class,message));

            }
         }

         Class<? extends Throwable> clasz = el.getTheClass();
         // A null method selects the HMS-wide rule for the remaining elements.
         if (!Helper.canThrowAndHmsVmodlCompatible(clasz,el.getSource(), null)) {
            // Always a fault that HMS can throw, because checkIntegrity verified every value in
            // the map.
            Class<? extends Throwable> faultClass = toVmodlFaultType(clasz);

            String message = el.getMessage();
            if (message == null) {
               message = el.getTheClass().getCanonicalName();
            }
            // The class differs from the source, so toException creates a new fault of faultClass
            // and copies the message and stack trace into it.
            resultElement = new ExceptionInfo.Element(el.getSource(),el.getStackTrace(), faultClass,message);
         } else {
            // Allowed elements are kept, so toException reuses their source objects.
            resultElement = el.clone();
         }
         result.add(resultElement);
      }

      // The precondition of toException holds, because every element is now either an allowed
      // fault or a mapped fault class.
      return result.toException();
   }



   /**
    * Mirrors the decisions of toVmodlFault without building anything. A null throwable gives
    * false. The head is checked against the method. If the head fails, the answer is true at once;
    * otherwise the whole chain, head included, is walked with the HMS-wide rule.
    */
   public static boolean isConversionNeeded(Throwable t, ManagedMethod method) {
      boolean res;
      if (t==null) {
         res = false;
      } else {
         boolean canThrow = Helper.canThrowAndHmsVmodlCompatible(t.getClass(),t,method);
         res = canThrow ? isConversionNeededRecursive(t) : true;
      }
      return res;
   }

   /**
    * Returns true at the first element that HMS cannot throw, or at the first fault instance that
    * fails the compatibility check. It stops at a null cause or a self-referencing cause. Like the
    * list walk, it follows faultCause for faults and getCause() for other throwables.
    */
   private static boolean isConversionNeededRecursive(Throwable t) {
      boolean res;
      if (!Helper.canHmsThrow(t.getClass())) {
         res =  true;
      } else {
         if (Helper.isFault(t)) {
            if (!Helper.hmsVmodlCompatibilityChecker.isCompatibleObject(t)) {
               return true;
            }
            Fault fault = new Fault(t);

            if ((fault.getFaultCause() == null || fault.get() == fault.getFaultCause())) {
               res = false;
            } else {
               res = isConversionNeededRecursive(fault.getFaultCause());
            }
         } else {
            if (t.getCause() == null || t == t.getCause()) {
               res = false;
            } else {
               res = isConversionNeededRecursive(t.getCause());
            }
         }
      }
      return res;
   }


   /**
    * Both the throwable and the logger are required. The method is optional, and without it only
    * the HMS-wide rule applies.
    */
   public static Exception toVmodlFaultAndLogIfConverted(Throwable e, ManagedMethod method, Logger log) {
      Exception result;
      new ArgumentChecker().
      addCheckNotNull(e, "e").
      addCheckNotNull(log, "log").
      checkAndThrow();


      if (isConversionNeeded(e, method)) {
         // Logs the original with its trace at error level, naming the method, or "HMS" when no
         // method was given.
         log.error("Fault conversion needed. " +
               (method == null ? "HMS" : "Method '" + method.getName() + "'") + " cannot throw ", e);
         Throwable original = e;
         result = toVmodlFault(e, method); // convert to a VMODL fault
         // The full before-and-after traces are built only when debug logging is enabled, which
         // avoids the cost of formatting them.
         if (log.isDebugEnabled()) {
         log.debug("Converted exception " + Exceptions.getStackTrace(original) + StringUtil.newLine +
                                " to " + StringUtil.newLine + Exceptions.getStackTrace(result));
         }
      }
      else {
         // This branch is reached only if e's class passed canThrow, which requires a fault class,
         // and both fault bases are Exceptions, so the cast holds.
         result = (Exception) e;
      }
      return result;

   }


   /**
    * Managed methods are looked up by their Vmodl names when the class loads, for use as the
    * method argument of the converter.
    */
   public static class HmsVmodlMethod {

      public final static ManagedMethod Group_Unconfigure =
            VmodlTypeMap.Factory.getTypeMap().getManagedMethod("HmsGroupUnconfigure_Task");

      public final static ManagedMethod Group_Reconfigure =
            VmodlTypeMap.Factory.getTypeMap().getManagedMethod("HmsGroupReconfigure_Task");

      public final static ManagedMethod SessionManager_Login =
            VmodlTypeMap.Factory.getTypeMap().getManagedMethod("HmsSessionManagerLoginByVcSessionId");

      public final static ManagedMethod Group_OfflineSync =
            VmodlTypeMap.Factory.getTypeMap().getManagedMethod("HmsGroupOfflineSync_Task");

      public final static ManagedMethod Group_OnlineSync =
            VmodlTypeMap.Factory.getTypeMap().getManagedMethod("HmsGroupOnlineSync_Task");

      public final static ManagedMethod Group_MoveTo =
            VmodlTypeMap.Factory.getTypeMap().getManagedMethod("MoveTo_Task");

      static {
         // A failed lookup is caught here, at class initialization, instead of causing a
         // NullPointerException later in canMethodThrow.
         ArgumentChecker ac = new ArgumentChecker();
         ac.addCheckNotNull(Group_Reconfigure,"HmsVmodlMethod.Group_Reconfigure");
         ac.addCheckNotNull(Group_Unconfigure,"HmsVmodlMethod.Group_Unconfigure");
         ac.addCheckNotNull(SessionManager_Login,"HmsVmodlMethod.SessionManager_Login");
         ac.addCheckNotNull(Group_OfflineSync,"HmsVmodlMethod.Group_OfflineSync");
         ac.addCheckNotNull(Group_OnlineSync,"HmsVmodlMethod.Group_OnlineSync");
         ac.checkAndThrow();
      }

   }

   /**
    * Self-checks for the converter. They collect failures in an ArgumentChecker and use the HMS
    * login method as the example signature.
    */
   public static class Test
   {
      /**
       * Most checks only record failures, which are thrown together by the single checkAndThrow
       * call.
       */
      public static void doTest() {

         ArgumentChecker ac = new ArgumentChecker();

         Class<com.vmware.vim.binding.hms.fault.AlreadyLoggedIn> hmsFault      = com.vmware.vim.binding.hms.fault.AlreadyLoggedIn.class;
         Class<com.vmware.vim.binding.hms.fault.HmsRuntimeFault> hmsRuntimeFault      = com.vmware.vim.binding.hms.fault.HmsRuntimeFault.class;
         Class<com.vmware.vim.binding.hbr.replica.fault.StorageFault> hbrRuntimeFault = com.vmware.vim.binding.hbr.replica.fault.StorageFault.class;
         Class<com.vmware.vim.binding.hbr.replica.fault.AlreadyLoggedIn> hbrFault    = com.vmware.vim.binding.hbr.replica.fault.AlreadyLoggedIn.class;
         Class<com.vmware.vim.binding.hms.fault.ImageAlreadyExistsFault> hmsImageAlreadyExistsFault = com.vmware.vim.binding.hms.fault.ImageAlreadyExistsFault.class;
         Class<com.vmware.vim.binding.vim.fault.InvalidLogin> vimInvalidLogin        = com.vmware.vim.binding.vim.fault.InvalidLogin.class;
         Class<com.vmware.vim.binding.vim.fault.FileNotFound> vimFileNotFound        = com.vmware.vim.binding.vim.fault.FileNotFound.class;

         ac.addCheck( Helper.isFaultAssignableFrom(com.vmware.vim.binding.vmodl.RuntimeFault.class,com.vmware.vim.binding.vmodl.RuntimeFault.class),
                  "isFaultAssignableFrom(RuntimeFault, RuntimeFault)");
         ac.addCheck(!Helper.isFaultAssignableFrom(Exception.class,Exception.class),
                     "isFaultAssignableFrom(Exception, Exception)");
         ac.addCheck(!Helper.isFaultAssignableFrom(com.vmware.vim.binding.hms.fault.HmsMethodFault.class,Exception.class),
                 "isFaultAssignableFrom(HmsMethodFault, Exception)");
         ac.addCheck(!Helper.isFaultAssignableFrom(Exception.class,com.vmware.vim.binding.hms.fault.HmsMethodFault.class),
                 "isFaultAssignableFrom(Exception, HmsMethodFault)");
         ac.addCheck(Helper.isFaultAssignableFrom(com.vmware.vim.binding.hms.fault.HmsMethodFault.class,com.vmware.vim.binding.hms.remote.fault.SitePairingFault.class),
                 "isFaultAssignableFrom(HmsMethodFault, SitePairingFault)");
         ac.addCheck(!Helper.isFaultAssignableFrom(com.vmware.vim.binding.hms.remote.fault.SitePairingFault.class,com.vmware.vim.binding.hms.fault.HmsMethodFault.class),
                 "!isFaultAssignableFrom(SitePairingFault, HmsMethodFault)");



         // A chain of one element whose class matches its source comes back from toException as
         // that same class.
         ExceptionInfo.List list2 = new ExceptionInfo.List(new com.vmware.vim.binding.vmodl.query.InvalidProperty());

         Exception nested = list2.toException();
         Class<? extends Exception> clasz = nested.getClass();
         ac.addCheck(InvalidProperty.class.equals(clasz),
                 "listToException: does not work with one element only.")
           ;

         ac.addCheck(Helper.isFault(hbrFault),       "isFault HBR fault failed");
         ac.addCheck(Helper.isFault(hmsFault),       "isFault HMS fault failed");
         ac.addCheck(Helper.isHbrFault(hbrFault),    "isHbrFault HBR fault failed");
         ac.addCheck(Helper.isHbrFault(hbrRuntimeFault),    "isHbrFault HBR Runtime fault failed");
         ac.addCheck(!Helper.isHbrFault(hmsFault),    "!isHbrFault HMS fault failed");
         ac.addCheck(!Helper.isHbrFault(com.vmware.vim.binding.vmodl.RuntimeFault.class),  "!isHbrFault vim.RuntimeFault fault failed");
         ac.addCheck(!Helper.isHbrFault(com.vmware.vim.binding.vmodl.MethodFault.class),   "!isHbrFault vim.MethodFault fault failed");
         ac.addCheck(!Helper.canHmsThrow(hbrFault),   "!canHmsThrow HBR fault failed");
         ac.addCheck( Helper.canHmsThrow(hmsFault),   "canHmsThrow HMS fault failed");
         ac.addCheck( Helper.canHmsThrow(com.vmware.vim.binding.vmodl.query.InvalidProperty.class),   "canHmsThrow vmodl.query.InvalidProperty failed");
         ac.addCheck( Helper.canHmsThrow(com.vmware.vim.binding.vim.fault.InvalidLogin.class),   "canHmsThrow vim.InvalidLogin failed");


         ManagedMethod managedMethod = HmsVmodlMethod.SessionManager_Login;
         ac.addCheck( Helper.canMethodThrow(hmsFault, managedMethod),   "canMethodThrow HMS declared failed");
         ac.addCheck( Helper.canMethodThrow(hmsRuntimeFault, managedMethod),   "canMethodThrow HmsRuntimeFault declared failed");
         ac.addCheck( Helper.canMethodThrow(vimInvalidLogin, managedMethod), "canMethodThrow VIM declared failed");
         ac.addCheck(!Helper.canMethodThrow(hmsImageAlreadyExistsFault, managedMethod),"!canMethodThrow HMS undeclared failed");
         ac.addCheck(!Helper.canMethodThrow(vimFileNotFound, managedMethod),"!canMethodThrow VIM undeclared failed");
         ac.addCheck(!Helper.canMethodThrow(hbrFault, managedMethod),"!canMethodThrow HBR failed");
         ac.addCheck( Helper.canMethodThrow(com.vmware.vim.binding.vim.fault.DatabaseError.class, managedMethod), "canMethodThrow HmsSessionManagerLoginByVcSessionId vim.fault.DatabaseError");


         Class<DatabaseError> hbrDatabaseErrorClass = com.vmware.vim.binding.hbr.replica.fault.DatabaseError.class;

         ac.addCheck(com.vmware.vim.binding.vim.fault.DatabaseError.class.equals(testResult(hbrDatabaseErrorClass)),"toVmodlFaultType failed1");
         ac.addCheck(FileNotFound.class.equals(testResult(FileNotFoundException.class)),               "toVmodlFaultType failed2");
         ac.addCheck(InvalidArgument.class.equals(testResult(IllegalArgumentException.class)),                 "toVmodlFaultType failed3");
         ac.addCheck(com.vmware.vim.binding.vim.fault.DatabaseError.class.equals(testResult(javax.persistence.PersistenceException.class)),   "toVmodlFaultType failed4");
         ac.addCheck(NoResources.class.equals(testResult(java.lang.OutOfMemoryError.class)), "toVmodlFaultType failed5");
         ac.addCheck(HmsRuntimeFault.class.equals(testResult(java.lang.NullPointerException.class)), "toVmodlFaultType failed7");
         ac.addCheck(HmsRuntimeFault.class.equals(testResult(java.util.concurrent.BrokenBarrierException.class)), "toVmodlFaultType failed8");


         // Testing HMS --> hbr fault conversion
         com.vmware.vim.binding.hms.fault.HmsMethodFault chainStartWithHmsMethod = new HmsMethodFault();
         InvalidProperty invalidProperty = new InvalidProperty();
         HmsRuntimeFault hmsRuntime = new HmsRuntimeFault();
         com.vmware.vim.binding.hbr.replica.fault.HbrRuntimeFault hbrRuntime = new com.vmware.vim.binding.hbr.replica.fault.HbrRuntimeFault();;

         chainStartWithHmsMethod.setFaultCause(invalidProperty);
         invalidProperty.setFaultCause(hmsRuntime);
         hmsRuntime.setFaultCause(hbrRuntime);

         ExceptionInfo.List expectedChain = new ExceptionInfo.List();
         addToExceptionInfoList(expectedChain,HmsMethodFault.class);
         addToExceptionInfoList(expectedChain,InvalidProperty.class);
         addToExceptionInfoList(expectedChain,com.vmware.vim.binding.hms.fault.HmsRuntimeFault.class);
         addToExceptionInfoList(expectedChain,com.vmware.vim.binding.hms.fault.HmsRuntimeFault.class);

         Exception vmodlFaultChain = ExceptionToFaultConverter.toVmodlFault(chainStartWithHmsMethod,managedMethod);
         // The chain ends in an HBR runtime fault and the HmsMethodFault head is expected to be
         // rejected, so the converted chain must differ in classes.
         ac.addCheck(!areEqualExceptions(chainStartWithHmsMethod,vmodlFaultChain),"Fault chain conversion failed when conversion happened.");

         // Converting an already converted chain must leave its classes unchanged, so the
         // conversion is idempotent.
         Exception vmodlFaultChain2 = ExceptionToFaultConverter.toVmodlFault(vmodlFaultChain,managedMethod);
         ac.addCheck(areEqualExceptions(vmodlFaultChain,vmodlFaultChain2),"Fault chain conversion failed when conversion did not happen");


         com.vmware.vim.binding.vim.fault.InvalidLogin chainStartWithInvalidLogin = new com.vmware.vim.binding.vim.fault.InvalidLogin();
         chainStartWithInvalidLogin.setFaultCause(chainStartWithHmsMethod);
         ac.addCheck(ExceptionToFaultConverter.isConversionNeeded(chainStartWithHmsMethod,managedMethod),"isConversionNeeded: true negative");
         ac.addCheck(!ExceptionToFaultConverter.isConversionNeeded(chainStartWithInvalidLogin,managedMethod),"!isConversionNeeded: false positive");


         // Testing list and the conversion in to it:
         InvalidProperty chainStartWithnvalidProperty = new InvalidProperty();
         HmsRuntimeFault hmsRuntime1 = new HmsRuntimeFault();
         com.vmware.vim.binding.hbr.replica.fault.HbrRuntimeFault hbrRuntime1 = new com.vmware.vim.binding.hbr.replica.fault.HbrRuntimeFault();;

         chainStartWithnvalidProperty.setFaultCause(hmsRuntime1);
         hmsRuntime1.setFaultCause(hbrRuntime1);
         ExceptionInfo.List list = new ExceptionInfo.List(chainStartWithnvalidProperty);
         ac.addCheck(3== list.size(), "toList: lenght is wrong");
         ac.addCheck(list.get(0).getTheClass().equals(InvalidProperty.class), "toList: First element not calculated correctly");
         ac.addCheck(list.get(2).getTheClass().equals(com.vmware.vim.binding.hbr.replica.fault.HbrRuntimeFault.class), "toList: Last element not calculated correctly");
         Fault exception = new ExceptionToFaultConverter.Fault(list.toException());
         ac.addCheck(exception.get().getClass().equals(InvalidProperty.class),"listToException: first element class is not the same");
         ac.addCheck(exception.getFaultCause().getClass().equals(HmsRuntimeFault.class),"listToException: second element class is not the same");

         ac.addCheck(new ExceptionToFaultConverter.Fault(exception.getFaultCause()).getFaultCause().getClass().equals(com.vmware.vim.binding.hbr.replica.fault.HbrRuntimeFault.class),"listToException: third element class is not the same");

         ac.addCheck(ExceptionToFaultConverter.isConversionNeeded(new NullPointerException(),  managedMethod), "isConversionNeeded: from NPE");
         ac.addCheck(!ExceptionToFaultConverter.isConversionNeeded(new com.vmware.vim.binding.hms.fault.HmsRuntimeFault(),  managedMethod), "isConversionNeeded: from HmsRuntimeFault");


         com.vmware.vim.binding.vim.fault.InvalidLogin e1 = new com.vmware.vim.binding.vim.fault.InvalidLogin();
         java.io.FileNotFoundException e2 = new java.io.FileNotFoundException();
         e1.setFaultCause(e2);
         com.vmware.vim.binding.vmodl.RuntimeFault e3 = new com.vmware.vim.binding.vmodl.RuntimeFault();
         e2.initCause(e3);


         // With no method, the FileNotFoundException in the middle of the chain is not a fault, so
         // conversion is needed even though both ends are faults.
         ac.addCheck(ExceptionToFaultConverter.isConversionNeeded(e1,  null), "isConversionNeeded: InvalidLogin, FileNotFoundException, RuntimeFault");


         ac.addCheck(!ExceptionToFaultConverter.isConversionNeeded(null,  managedMethod), "!isConversionNeeded: (null, method)");
         ac.addCheck(!ExceptionToFaultConverter.isConversionNeeded(null,  null), "!isConversionNeeded: (null, null)");


         // Extended (HBR fault class) exception conversion tests

         ac.checkAndThrow();

         ManagedObjectNotFound hmsGroupMonf = new ManagedObjectNotFound(new MoRef(Group.class, "GID-foobar"));
         ManagedObjectNotFound hbrGroupMonf = new ManagedObjectNotFound(new MoRef(ReplicationGroup.class, "Hbr.Replica.Group.GID-foobar"));
         ReconfigureReplicationFault reconfigureReplicationFault = new ReconfigureReplicationFault();
         reconfigureReplicationFault.setFaultCause(hbrGroupMonf);

         // Group is HMS property, it should remain MONF
         ac.addCheck(!ExceptionToFaultConverter.isConversionNeeded(hmsGroupMonf,  managedMethod), "!isConversionNeeded: (MONF(HMS Group), method)");

         // Should be converted to a runtime fault
         ac.addCheck(ExceptionToFaultConverter.isConversionNeeded(hbrGroupMonf, managedMethod), "isConversionNeeded: (MONF(HBR Group), method)");

         // Although fault reconfigureReplicationFault has an HBR fault as a property, it is still valid
         // since it is a RuntimeFault coming from hms. Note that fault properties of HbrRuntimeFault are protected.
         ac.addCheck(!ExceptionToFaultConverter.isConversionNeeded(reconfigureReplicationFault, managedMethod), "!isConversionNeeded: (ReconfigureReplicationFault w/ fault cause HBR fault, method)");


         return;
      }

      /**
       * Builds an element with an empty trace and a "Test <class>" message. It needs a no-argument
       * constructor on clazz.
       */
      private static void addToExceptionInfoList(ExceptionInfo.List chain, Class<? extends Throwable> clazz)
      {
         try
         {
            chain.add( new ExceptionInfo.Element(clazz.newInstance(), new StackTraceElement[0], clazz, "Test "+clazz) );
         } catch (Exception e){
            throw new RuntimeException("Test failed ",e);
         }
      }

      /**
       * Compares the classes of two exceptions along their cause chains.
       */
      static boolean areEqualExceptions(Throwable t1, Throwable t2)
      {
         // Compares classes through the Java cause chain. That works for converted chains because
         // toException also sets the Java cause. Any exception during the walk, such as a
         // NullPointerException when t2's chain is shorter, makes the result false.
         boolean res = true;
         try {
            res &=  t1.getClass().equals(t2.getClass());

            while( t1.getCause() != null && t1.getCause()!=t1) {
               res &= t1.getCause().getClass().equals(t2.getCause().getClass());
               t1 = t1.getCause();
               t2 = t2.getCause();
            }

            // Both chains must also end the same way, either with no cause or with a cause
            // pointing back to itself.
            if (t1.getCause() == null) {
               res &= t2.getCause() == null;
            }

            if (t1 == t1.getCause()) {
               res &= (t2==t2.getCause());
            }

         } catch (Throwable e) {
            res = false;
         }
         return res;
      }


      /**
       * Invokes the conversion method and returns result for tests.
       */
      private static Class<? extends Throwable> testResult(Class<? extends Throwable> clazz) {
         // A thin wrapper so that the checks read as tests of the lookup table.
         return toVmodlFaultType(clazz);
      }

   }
}
