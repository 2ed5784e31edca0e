/* Stand-in for the session library's server endpoint embedded in the records of paired sites and
 * replication servers. */
package com.vmware.jvsl.sessions.db.entitites;

import javax.persistence.Embeddable;

@Embeddable
public class VmomiServerEntity extends VmomiServerEntityBase {
}
