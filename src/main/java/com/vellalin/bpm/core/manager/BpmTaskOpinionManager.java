/*
 * Declares the opinion trail of an instance: start and end entries are saved directly, task
 * entries are generated unsaved, read as pending or approved, and closed by finishOpinion.
 */
package com.vellalin.bpm.core.manager;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.manager.AbBaseManager;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.engine.action.model.ActionModel;

import java.util.List;

/**
 * 审批意见（流转记录）
 */
public interface BpmTaskOpinionManager extends AbBaseManager<BpmTaskOpinion> {

    /**
     * 保存实例的开始（isStart）或结束意见
     */
    void createOpinionByInstance(ActionModel actionModel, boolean isStart);

    /**
     * 生成（不保存）任务的意见，status 为空时为待审批
     */
    BpmTaskOpinion genOpinion(BpmTask task, List<SysIdentity> identities, String opinion, String status, String trace);

    /**
     * Newest opinion of the task, null when the task has none.
     */
    BpmTaskOpinion getByTaskId(String taskId);

    /**
     * 实例的意见，节点、状态、trace 为空时不作条件
     */
    List<BpmTaskOpinion> getByInst(String instId, String taskDefKey, String status, String trace);

    /**
     * 实例中尚待审批的意见
     */
    List<BpmTaskOpinion> getNoOpinionTaskByInstanceId(String instId);

    /**
     * 节点最近一次已审批的意见
     */
    BpmTaskOpinion getLastHistory(String instId, String nodeKey);

    /**
     * 办结意见：当前用户为审批人，记录审批时间、耗时、意见和状态并保存
     */
    void finishOpinion(BpmTaskOpinion taskOpinion, String opinion, String status);
}
