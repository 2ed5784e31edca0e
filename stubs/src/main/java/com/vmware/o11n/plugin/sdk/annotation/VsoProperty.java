/*
 * Stand-in for the orchestration host's SDK: marks a property that scripts of the host can read.
 */
package com.vmware.o11n.plugin.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface VsoProperty {

   String description() default "";

   boolean readOnly() default false;
}
