/* Stand-in for the API's annotation that names the managed object class a reference-valued
 * property or parameter points to. */
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface managedObjectType {
   String value();
}
