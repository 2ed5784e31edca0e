/*
 * Stand-in for the orchestration host's SDK: marks a class whose objects scripts of the host can use.
 */
package com.vmware.o11n.plugin.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VsoObject {

   String name() default "";

   String description() default "";

   /** One object of the class serves all scripts. */
   boolean singleton() default false;
}
