/*
 * Around advice for methods marked with ValidateGroupId: it rewrites each ManagedObjectReference
 * argument, and each element of a ManagedObjectReference array argument, whose value
 * GroupMoRef.isRoboGroupId accepts. The new value comes from GroupMoRef.toId, using the group type
 * looked up by the reference's type. An unchanged value keeps the original reference object. A
 * changed value gets a new MoRef with the same type and server guid. The method then proceeds with
 * the updated arguments.
 */
package com.vmware.hms.util.aspects;

import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class ConvertGroupMoIdAspect {

   private static final Logger log = LoggerFactory.getLogger(ConvertGroupMoIdAspect.class);
   
   /**
    * Matches the execution of any method that carries the annotation, and binds the annotation
    * instance to the second parameter.
    */
   @Around("execution(* *(..)) && @annotation(validateGroupId)")
   public Object processMoIds(final ProceedingJoinPoint joinPoint, final ValidateGroupId validateGroupId) throws Throwable {
      Object[] args = joinPoint.getArgs();
      log.debug("Processing group(s) MoRef(s) from method call " + joinPoint.getSignature().toString());
      // Only parameters whose runtime type is a reference or a reference array are handled; all
      // other arguments pass through unchanged.
      for (int i = 0; i < args.length; i++) {
         if (args[i] instanceof ManagedObjectReference) {
            args[i] = processMoIds((ManagedObjectReference) args[i]);
         } else if (args[i] instanceof ManagedObjectReference[]) {
            // Array elements are replaced in place, so the caller's own array also ends up holding
            // the converted references.
            ManagedObjectReference[] groupMors = (ManagedObjectReference[]) args[i];
            for (int j = 0; j < groupMors.length; j++) {
               groupMors[j] = processMoIds(groupMors[j]);
            }
         }
      }
      // Proceeds with the edited argument array rather than the original arguments.
      return joinPoint.proceed(args);
   }

   private ManagedObjectReference processMoIds(ManagedObjectReference groupMor) {
      String originalMor = groupMor.getValue();
      String processedMor = processMoIds(originalMor,
                                         GroupMoRef.getGroupVmodlTypes().get(groupMor.getType()));

      // Reuses the original object when the value did not change, so callers keep identity for
      // references that needed no conversion.
      return originalMor.equals(processedMor) ? groupMor :
         new MoRef(groupMor.getType(), processedMor, groupMor.getServerGuid());
   }

   private String processMoIds(String originalMor, GroupMoRef.GroupType type) {
      // Only values recognized as group ids are converted, and the converted value is logged only
      // when it differs from the original.
      if (GroupMoRef.isRoboGroupId(originalMor)) {
         String result = GroupMoRef.toId(originalMor, type);
         if (!result.equals(originalMor)) {
            log.debug("Replacing original group moRefValue \"" + originalMor + "\" with \"" + result);
            return result;
         }
      }
      return originalMor;
   }
}
