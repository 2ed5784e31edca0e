/*
 * Persists one issue raised against a managed target object, keyed by a generated integer id. The
 * target is stored as a type plus a MoId and an optional display name, alongside the trigger time,
 * an issue type string, a severity string and an optional many-to-one link to a FaultEntity. Three
 * table indexes, on target type, target MoId and the fault join column, support lookups by those
 * fields. Their column and index names live in the constants below so that the @Table annotation
 * can refer to them as compile-time constants.
 */
package com.vmware.hms.db.entities;

import java.io.Serializable;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(indexes = {
        @Index(name = IssueEntity.Idx_ISSUE_TARGET_TYPE, columnList =
            IssueEntity.TARGET_OBJECT_TYPE_COLUMN ),
        @Index(name = IssueEntity.Idx_ISSUE_TARGET_MOID, columnList =
                IssueEntity.TARGET_OBJECT_MOID_COLUMN ),
        @Index(name = IssueEntity.Idx_ISSUE_FAULT, columnList =
                IssueEntity.FAULT_ENTITY_ID_COLUMN )
})
public class IssueEntity extends BaseEntity implements Serializable {

    private static final long       serialVersionUID = 1L;

    // These column names are lower-case forms of the mapped fields and must follow them. The
    // @Index entries above refer to columns only through these strings, so renaming a field
    // without updating its constant leaves an index naming a column that does not exist.
    static final String             TARGET_OBJECT_TYPE_COLUMN = "targetobjecttype";
    static final String             Idx_ISSUE_TARGET_TYPE = "Idx_Issue_TargetType";
    static final String             TARGET_OBJECT_MOID_COLUMN = "targetobjectmoid";
    static final String             Idx_ISSUE_TARGET_MOID = "Idx_Issue_TargetMoId";
    static final String             FAULT_ENTITY_ID_COLUMN = "fault_entityid";
    static final String             Idx_ISSUE_FAULT = "Idx_Issue_Fault";

    // AUTO leaves the key generation strategy to the persistence provider; a new instance holds 0
    // until it is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int                     entityId;

    @Column(nullable = false)
    private String                  targetObjectType;

    @Column(nullable = false)
    private String                  targetObjectMoId;

    // Unlike the other target fields this one has no not-null constraint, so an issue may be saved
    // without a name.
    private String                  targetObjectName;

    @Column(nullable = false)
    private Calendar                triggeredTime;

    @Column(nullable = false)
    private String                  issueType;

    // An optional link that many issues may share for the same fault; the schema names the foreign
    // key FK_Issue_Fault.
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_Issue_Fault"))
    private FaultEntity             fault;

    @Column(nullable = false)
    private String                  severity;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getTargetObjectType() {
        return targetObjectType;
    }

    public void setTargetObjectType(String targetObjectType) {
        this.targetObjectType = targetObjectType;
    }

    public String getTargetObjectMoId() {
        return targetObjectMoId;
    }

    public void setTargetObjectMoId(String targetObjectMoId) {
        this.targetObjectMoId = targetObjectMoId;
    }

    public String getTargetObjectName() {
        return targetObjectName;
    }

    public void setTargetObjectName(String targetObjectName) {
        this.targetObjectName = targetObjectName;
    }

    public Calendar getTriggeredTime() {
        return triggeredTime;
    }

    public void setTriggeredTime(Calendar triggeredTime) {
        this.triggeredTime = triggeredTime;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public FaultEntity getFault() {
        return fault;
    }

    public void setFault(FaultEntity fault) {
        this.fault = fault;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}
