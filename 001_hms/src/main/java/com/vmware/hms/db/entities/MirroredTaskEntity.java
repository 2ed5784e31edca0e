/*
 * Links the task named by hmsTaskMoid, which is the primary key, to the task named by vcTaskMoid.
 * The unique constraint lets any vcTaskMoid value appear in at most one row, which keeps the link
 * one-to-one.
 */
package com.vmware.hms.db.entities;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(name = "UK_MirroredTask_VcTask", columnNames = {"vcTaskMoid"}))
public class MirroredTaskEntity {
    @Id
    private String hmsTaskMoid;

    private String vcTaskMoid;

    public String getHmsTaskMoid() {
        return hmsTaskMoid;
    }

    public void setHmsTaskMoid(String hmsTaskMoid) {
        this.hmsTaskMoid = hmsTaskMoid;
    }

    public String getVcTaskMoid() {
        return vcTaskMoid;
    }

    public void setVcTaskMoid(String vcTaskMoid) {
        this.vcTaskMoid = vcTaskMoid;
    }
}
