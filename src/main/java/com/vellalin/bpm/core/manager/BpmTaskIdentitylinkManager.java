/*
 * Declares candidate rows that tie a task to users or groups; permission checks read them per
 * task, and they are removed by id, task or instance.
 */
package com.vellalin.bpm.core.manager;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.manager.AbBaseManager;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskIdentitylink;
import com.vellalin.bpm.enums.BpmTaskIdentitylinkStatus;

import java.util.Collection;
import java.util.List;

/**
 * 任务候选人
 */
public interface BpmTaskIdentitylinkManager extends AbBaseManager<BpmTaskIdentitylink> {

    List<BpmTaskIdentitylink> getByTaskId(String taskId);

    void createIdentityLink(BpmTask task, List<SysIdentity> identities);

    /**
     * Sets one status on every candidate row of the task.
     */
    void updateStatusByTaskId(String taskId, BpmTaskIdentitylinkStatus status);

    void removeByIds(Collection<String> ids);

    void removeByTaskId(String taskId);

    void removeByInstId(String instId);
}
