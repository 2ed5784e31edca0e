/*
 * Stand-in for the orchestration host's SDK: a named relation from one inventory type to another.
 */
package com.vmware.o11n.plugin.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface VsoRelation {

   String name();

   String type();
}
