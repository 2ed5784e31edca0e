/* Stand-in for the remote-call runtime's type system: a method of a managed object. getMethod() is the Java method the server calls: the form with
 * a trailing Future when the binding declares it, else the plain form. */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.MethodName;

import java.lang.reflect.Method;

public interface ManagedMethod {
   /** Java name of the method. */
   String getName();

   String getWsdlName();

   MethodName getMethodName();

   ManagedObjectType getManagedObjectType();

   /** The form taking a trailing Future, or null. */
   Method getAsyncMethod();

   /** The form returning its result, or null. */
   Method getSyncMethod();

   /** The async form if declared, else the sync form. */
   Method getMethod();

   /** Number of parameters on the wire (without the Future). */
   int getParameterCount();

   java.lang.reflect.Type[] getParameterTypes();

   java.lang.reflect.Type getResultType();

   VmodlType[] getFaults();

   /** The privilege the method requires, or null when the binding names none. */
   String getPrivilegeId();
}
