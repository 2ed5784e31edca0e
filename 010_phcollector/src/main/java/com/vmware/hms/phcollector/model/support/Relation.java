package com.vmware.hms.phcollector.model.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate a String field as a Column and with a name which is a resourceType.
 * The field Value is the resourceId of an entity of type @Entity(name = xyz) in CRD.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Relation {
}
