/*
 * Keeps a running count of groups in RPO violation. initRpoViolations sets the count from stored
 * entities, and the other calls adjust it as groups enter violation, leave it or are deleted while
 * in it.
 */
package com.vmware.hms.statistics.state;

import com.vmware.hms.db.entities.PrimaryGroupEntity;

import java.util.List;

public class RpoViolationTracker {

    private Integer totalRpoViolations = 0;

    public synchronized int getTotalRpoViolations() {
        return totalRpoViolations;
    }

    public synchronized void onGroupRpoViolationChanged(boolean wasGroupInRpoVilationState, boolean isGroupInRpoViolationState) {

        // Only transitions change the count. A group that stays in violation, or stays out of it,
        // leaves the count as it is.
        if (!wasGroupInRpoVilationState && isGroupInRpoViolationState) {
            totalRpoViolations += 1;
        }
        else if (wasGroupInRpoVilationState && !isGroupInRpoViolationState) {
            totalRpoViolations -= 1;
        }
    }

    // This method needs to be called after group in rpo violation is deleted to adjust the statistics
    public synchronized void onGroupInRpoViolationStateDeleted() {
        // This always subtracts one, so callers must first check that the deleted group was in
        // violation.
        totalRpoViolations -= 1;
    }

    public synchronized void initRpoViolations(List<PrimaryGroupEntity> entities) {
        totalRpoViolations = 0;
        for (PrimaryGroupEntity e : entities) {
            // Example: entities with current violations of 0, 5 and 2 give a total of 2.
            if (e.getCurrentRpoViolation() > 0) {
                totalRpoViolations += 1;
            }
        }
    }
}
