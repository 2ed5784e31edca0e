/*
 * Holds one chunk of an event string that AbstractEventLog split because it exceeded
 * MAX_VARCHAR_LEN; AbstractEventLog.getEvent appends each part's getPart() after its own first
 * chunk, in list order. PK is a composite key of the parent id and part index, the same pair
 * AbstractEventLog passes to createPartEntity.
 */
package com.vmware.hms.eventlog;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class AbstractEventLogPart {

    public static final String PARENT_ID = "id";
    public static final String PART_INDEX = "partIndex";

    /**
     * Same length limit as the parent's event column, so every chunk produced by utf8Split fits
     * here.
     */
    @Column(nullable = false, length = AbstractEventLog.MAX_VARCHAR_LEN)
    protected String part;

    public String getPart() {
        return part;
    }

    public static class PK implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;

        private Integer partIndex;

        @Override
        public int hashCode() {
            // Summing both field hashes keeps equal keys at equal hashes, consistent with equals
            // below.
            return id.hashCode() + partIndex.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (!(obj instanceof PK)) {
                return false;
            }

            PK pk = (PK) obj;
            // A key matches only when both the part index and the parent id are equal.
            if (pk.partIndex.equals(partIndex) && pk.id.equals(id)) {
                return true;
            }

            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append(PK.class.getSimpleName());
            sb.append('[');

            sb.append("id: ").append(id);
            sb.append("; index: ").append(partIndex);

            sb.append(']');

            return sb.toString();
        }
    }

}
