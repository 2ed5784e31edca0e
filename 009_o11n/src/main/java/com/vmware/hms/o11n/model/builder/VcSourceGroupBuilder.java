/*
 * Template for group builders: build() gets group references from the subclass through
 * retrieveGroups and maps each one through the abstract build overload, keeping their order.
 */
package com.vmware.hms.o11n.model.builder;

import com.vmware.hms.o11n.model.ManagedObjectScriptingObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Constructs group script objects for the groups returned by {@link #retrieveGroups()}
 */
public abstract class VcSourceGroupBuilder<T extends ManagedObjectScriptingObject> {

   public List<T> build() {

      List<T> result = new ArrayList<T>();

      ManagedObjectReference[] groups = retrieveGroups();

      // retrieveGroups may return null
      if (groups == null) {
         // A null array yields an empty list rather than an exception.
         return result;
      }

      for(ManagedObjectReference group : groups) {
         result.add(build(group));
      }
      return result;
   }

   protected abstract T build(ManagedObjectReference groupMoRef);

   protected abstract ManagedObjectReference[] retrieveGroups();
}
