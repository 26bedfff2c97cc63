/*
 * Decides whether a process instance counts as running: it must be non-null, not suspended, and
 * have a status matching, ignoring case, none of the revoked, completed, draft or manually ended
 * keys.
 */
package com.vellalin.bpm.engine.action.helper;

import com.vellalin.bpm.api.enums.InstanceStatus;
import com.vellalin.bpm.core.entity.BpmInstance;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper methods for BpmInstance
 */
public class BpmInstanceHelper {

    public static boolean isRunning(BpmInstance bpmInstance) throws NullPointerException {
        if(bpmInstance == null){
            return false;
        }
        // Any non-zero suspension state counts as suspended.
        if(bpmInstance.getSuspensionState() != 0){
            return false;
        }

        return !StringUtils.equalsAnyIgnoreCase(bpmInstance.getStatus(),
                InstanceStatus.REVOKE_END.getKey(), InstanceStatus.COMPLETED.getKey(),
                InstanceStatus.DRAFT.getKey(), InstanceStatus.MANUAL_END.getKey());
    }
}
