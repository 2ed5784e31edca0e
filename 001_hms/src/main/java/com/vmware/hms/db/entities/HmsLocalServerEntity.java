/*
 * Registers the inherited local-server mapping as an entity of its own, adding no fields.
 */
package com.vmware.hms.db.entities;

import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;

import javax.persistence.Entity;

@Entity
public class HmsLocalServerEntity extends LocalServerEntity {


}
