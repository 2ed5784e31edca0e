/*
 * Nests a base reader that collects one page of Group.ExtendedInfo together with a total count.
 */
package com.vmware.hms.db.repository;

import com.vmware.jvsl.persistence.Page;
import com.vmware.vim.binding.hms.Group;

public interface GroupExtendedInfoRepository {

   abstract class ExtendedInfoPageReader {
      protected Page<Group.ExtendedInfo> page;
      /**
       * Both fields stay null and 0 until a subclass's read() sets them.
       */
      protected int totalCount;

      public abstract void read();

      public Page<Group.ExtendedInfo> getPage() {
         return page;
      }

      public int getTotalCount() {
         return totalCount;
      }
   }
}
