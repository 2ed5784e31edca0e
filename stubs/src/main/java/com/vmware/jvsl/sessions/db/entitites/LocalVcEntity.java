/* Stand-in for the session library's record of the local virtualization manager this site works with. */
package com.vmware.jvsl.sessions.db.entitites;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class LocalVcEntity extends VmomiServerEntityBase {
   @Id
   @GeneratedValue
   private Long id;

   public Long getId() {
      return id;
   }
}
