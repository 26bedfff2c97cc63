/*
 * Declares task storage plus the candidate permission check and the cascade that closes tasks
 * derived from a parent task.
 */
package com.vellalin.bpm.core.manager;

import com.vellalin.base.manager.AbBaseManager;
import com.vellalin.bpm.api.enums.OpinionStatus;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.engine.action.ActionCmd;

import java.util.List;

/**
 * 流程任务
 */
public interface BpmTaskManager extends AbBaseManager<BpmTask> {

    /**
     * Every task row of the instance, with no status filter and no ordering.
     */
    List<BpmTask> getByInstId(String instId);

    void removeByInstId(String instId);

    /**
     * 当前用户须为任务候选人或管理员，否则抛出 NO_PERMISSION
     */
    void checkUserPermission(BpmTask task);

    /**
     * 结束由 parentTask 派生、没有引擎任务的任务（currentTask 除外）：意见记为 status/opinion，任务和候选人删除
     */
    void handleNotActTask(ActionCmd<?> actionCmd, BpmTask parentTask, BpmTask currentTask, String opinion, OpinionStatus status);
}
