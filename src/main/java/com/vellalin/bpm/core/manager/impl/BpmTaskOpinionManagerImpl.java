/*
 * Writes and reads the opinion trail of an instance. Start and end entries are built and saved in
 * one step, while task entries come from genOpinion unsaved and pending until finishOpinion stamps
 * approver, time, duration, text and status and updates the row. Reads filter by instance, node,
 * status and trace, and pending rows are those whose status is AWAITING_CHECK.
 */
package com.vellalin.bpm.core.manager.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.base.manager.impl.AbBaseManagerImpl;
import com.vellalin.bpm.api.enums.OpinionStatus;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.manager.BpmTaskOpinionManager;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.util.IdentityUtil;
import com.vellalin.org.api.model.IUser;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.Date;
import java.util.List;

import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.springframework.stereotype.Service;

@Service("bpmTaskOpinionManager")
public class BpmTaskOpinionManagerImpl extends AbBaseManagerImpl<BpmTaskOpinion> implements BpmTaskOpinionManager {

    @Override
    public void createOpinionByInstance(ActionModel actionModel, boolean isStart) {
        BpmInstance instance = actionModel.getBpmInstance();
        OpinionStatus status = isStart ? OpinionStatus.START : OpinionStatus.END;

        // 开始/结束事件的节点取自当前执行，没有执行时取定义中的开始/结束节点
        String nodeKey = null;
        String nodeName = null;
        ExecutionEntity execution = actionModel.getExecutionEntity();
        if (execution != null && execution.getCurrentFlowElement() != null) {
            nodeKey = execution.getCurrentFlowElement().getId();
            nodeName = execution.getCurrentFlowElement().getName();
        } else {
            // For an end, the first node def typed END is taken, so with several end nodes the
            // list order decides; a missing node leaves key and name null.
            BpmNodeDef nodeDef = isStart ? actionModel.getBpmProcessDef().getStartEvent()
                    : CollUtil.findOne(actionModel.getBpmProcessDef().getBpmNodeDefList(), o -> NodeType.END.equals(o.getType()));
            if (nodeDef != null) {
                nodeKey = nodeDef.getNodeKey();
                nodeName = nodeDef.getName();
            }
        }

        // One timestamp serves as both create and approve time, which is why the duration is
        // recorded as 0.
        Date now = new Date();
        BpmTaskOpinion opinion = new BpmTaskOpinion();
        opinion.setId(IdGeneratorUtils.nextId());
        opinion.setInstId(instance.getId());
        opinion.setTaskId("");
        opinion.setTitle(instance.getTitle());
        opinion.setTaskDefKey(nodeKey);
        opinion.setTaskName(nodeName);
        opinion.setStatus(status.getKey());
        // An empty opinion text falls back to the value of START or END.
        opinion.setOpinion(StrUtil.emptyToDefault(actionModel.getOpinion(), status.getValue()));
        opinion.setFiles(actionModel.getOpinionAttachment());
        // Approver fields stay null when no user is in context; the row is still saved.
        IUser user = UserContextUtils.getUser().orElse(null);
        if (user != null) {
            opinion.setApprover(user.getUserId());
            opinion.setApproverName(user.getFullName());
            opinion.setCreateBy(user.getUserId());
        }
        opinion.setCreateTime(now);
        opinion.setApproveTime(now);
        opinion.setDurationMs(0L);
        create(opinion);
    }

    /**
     * Builds a pending entry from the task's ids, node, title, execution and type without saving
     * it; status defaults to AWAITING_CHECK when empty, and a null trace is stored as empty.
     */
    @Override
    public BpmTaskOpinion genOpinion(BpmTask task, List<SysIdentity> identities, String opinion, String status, String trace) {
        BpmTaskOpinion taskOpinion = new BpmTaskOpinion();
        taskOpinion.setId(IdGeneratorUtils.nextId());
        taskOpinion.setInstId(task.getInstId());
        taskOpinion.setTaskId(task.getId());
        taskOpinion.setTaskDefKey(task.getNodeKey());
        taskOpinion.setTaskName(task.getName());
        taskOpinion.setTitle(task.getTitle());
        taskOpinion.setActExecutionId(task.getActExecutionId());
        taskOpinion.setTaskType(task.getTaskType());
        // IdentityUtil builds the assignment text only when identities are given.
        taskOpinion.setAssignInfo(CollUtil.isEmpty(identities) ? "" : IdentityUtil.getAssignInfo(identities));
        taskOpinion.setStatus(StrUtil.emptyToDefault(status, OpinionStatus.AWAITING_CHECK.getKey()));
        taskOpinion.setOpinion(opinion);
        taskOpinion.setTrace(StrUtil.nullToEmpty(trace));
        taskOpinion.setCreateBy(UserContextUtils.getUserId());
        taskOpinion.setCreateTime(new Date());
        return taskOpinion;
    }

    @Override
    public BpmTaskOpinion getByTaskId(String taskId) {
        // Highest id first, so when one task has several opinions the most recently generated
        // wins.
        return CollUtil.getFirst(baseMapper.selectList(Wrappers.lambdaQuery(BpmTaskOpinion.class).eq(BpmTaskOpinion::getTaskId, taskId)
                .orderByDesc(BpmTaskOpinion::getId)));
    }

    @Override
    public List<BpmTaskOpinion> getByInst(String instId, String taskDefKey, String status, String trace) {
        // 雪花 id 随时间递增，按 id 排序即按生成顺序
        return baseMapper.selectList(Wrappers.lambdaQuery(BpmTaskOpinion.class).eq(BpmTaskOpinion::getInstId, instId)
                .eq(StrUtil.isNotEmpty(taskDefKey), BpmTaskOpinion::getTaskDefKey, taskDefKey)
                .eq(StrUtil.isNotEmpty(status), BpmTaskOpinion::getStatus, status)
                .eq(StrUtil.isNotEmpty(trace), BpmTaskOpinion::getTrace, trace)
                .orderByAsc(BpmTaskOpinion::getId));
    }

    @Override
    public List<BpmTaskOpinion> getNoOpinionTaskByInstanceId(String instId) {
        // Pending means status AWAITING_CHECK, in generation order, across all nodes and traces.
        return getByInst(instId, null, OpinionStatus.AWAITING_CHECK.getKey(), null);
    }

    @Override
    public BpmTaskOpinion getLastHistory(String instId, String nodeKey) {
        // Only rows with an approver and a status other than AWAITING_CHECK count; among them the
        // latest approveTime wins, and the result is null when the node was never decided.
        return CollUtil.getFirst(baseMapper.selectList(Wrappers.lambdaQuery(BpmTaskOpinion.class).eq(BpmTaskOpinion::getInstId, instId)
                .eq(BpmTaskOpinion::getTaskDefKey, nodeKey).isNotNull(BpmTaskOpinion::getApprover)
                .ne(BpmTaskOpinion::getStatus, OpinionStatus.AWAITING_CHECK.getKey()).orderByDesc(BpmTaskOpinion::getApproveTime)));
    }

    @Override
    public void finishOpinion(BpmTaskOpinion taskOpinion, String opinion, String status) {
        // Approver fields become null when no user is in context.
        IUser user = UserContextUtils.getUser().orElse(null);
        taskOpinion.setApprover(user == null ? null : user.getUserId());
        taskOpinion.setApproverName(user == null ? null : user.getFullName());
        taskOpinion.setApproveTime(new Date());
        // Duration is approve time minus create time in milliseconds, so createTime must be set.
        // Example: created at 10:00:00.000 and finished at 10:00:05.500 gives 5500.
        taskOpinion.setDurationMs(taskOpinion.getApproveTime().getTime() - taskOpinion.getCreateTime().getTime());
        taskOpinion.setOpinion(opinion);
        taskOpinion.setStatus(status);
        // Writes through update rather than create, so the row is expected to exist already.
        update(taskOpinion);
    }
}
