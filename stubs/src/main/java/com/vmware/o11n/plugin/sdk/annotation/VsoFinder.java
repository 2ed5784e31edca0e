/*
 * Stand-in for the orchestration host's SDK: marks a class as an inventory type the host can look
 * up by id through the plug-in factory, with its relations to other types.
 */
package com.vmware.o11n.plugin.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VsoFinder {

   /** The inventory type name. */
   String name();

   String image() default "";

   /** The expression giving an object's id, e.g. "getId()". */
   String idAccessor() default "";

   VsoRelation[] relations() default {};
}
