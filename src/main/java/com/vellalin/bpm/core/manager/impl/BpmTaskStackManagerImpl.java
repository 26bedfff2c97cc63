/*
 * Records one task stack row for each created task and reads those rows back per instance.
 * createStackByTask copies the task's ids, node key and name and the action name into a new row.
 * It links the row to the parent row's id, stamps the trace from ActionModel and the current time,
 * and persists it. resolveNodeType finds the node type in the process definition. The two queries
 * return the rows of one instance, optionally narrowed to one trace, in ascending id order.
 */
package com.vellalin.bpm.core.manager.impl;

import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.base.manager.impl.AbBaseManagerImpl;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskStack;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.manager.BpmTaskStackManager;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("bpmTaskStackManager")
public class BpmTaskStackManagerImpl extends AbBaseManagerImpl<BpmTaskStack> implements BpmTaskStackManager {

    @Autowired
    private BpmProcessDefManager bpmProcessDefManager;

    @Override
    public BpmTaskStack createStackByTask(BpmTask task, BpmTaskStack parentStack, String actionName) {
        BpmTaskStack stack = new BpmTaskStack();
        stack.setId(IdGeneratorUtils.nextId());
        stack.setTaskId(task.getId());
        stack.setInstId(task.getInstId());
        // An empty string, not null, marks a row with no parent stack.
        stack.setParentId(parentStack == null ? "" : parentStack.getId());
        stack.setTaskDefKey(task.getNodeKey());
        stack.setTaskName(task.getName());
        stack.setNodeType(resolveNodeType(task));
        stack.setActionName(actionName);
        // nullToEmpty stores an empty trace whenever peekMulInstOpTrace returns null.
        stack.setTrace(StrUtil.nullToEmpty(ActionModel.peekMulInstOpTrace()));
        stack.setStartTime(new Date());
        // The row is persisted before it is returned, so a caller can pass it back as parentStack
        // for the next task and chain rows by id.
        create(stack);
        return stack;
    }

    /**
     * 节点类型取自任务所属的流程定义，任务没有定义 id 时取当前动作的流程定义
     */
    private String resolveNodeType(BpmTask task) {
        // Uses the definition named by the task's defId when that is set. Otherwise it uses the
        // definition on the top ActionContext model, which is null when no action is on the
        // thread's stack.
        BpmProcessDef processDef = StrUtil.isNotEmpty(task.getDefId()) ? bpmProcessDefManager.getProcessDef(task.getDefId())
                : Optional.ofNullable(ActionContext.getActionModel()).map(ActionModel::getBpmProcessDef).orElse(null);
        BpmNodeDef nodeDef = processDef == null ? null : processDef.getBpmNodeDef(task.getNodeKey());
        // Null when no definition or no node with the task's node key is found, so the row then
        // carries no node type.
        return nodeDef == null ? null : nodeDef.getType().getType();
    }

    @Override
    public List<BpmTaskStack> getByInstanceId(String instId) {
        // A null trace switches the trace filter off, so every stack row of the instance is
        // returned.
        return getByInstIdAndTrace(instId, null);
    }

    /**
     * The trace condition is added only when trace is non-empty, because eq drops its clause when
     * the boolean first argument is false; getByInstanceId relies on this by passing null.
     */
    @Override
    public List<BpmTaskStack> getByInstIdAndTrace(String instId, String trace) {
        // 雪花 id 随时间递增，按 id 排序即按写入顺序
        return baseMapper.selectList(Wrappers.lambdaQuery(BpmTaskStack.class).eq(BpmTaskStack::getInstId, instId)
                .eq(StrUtil.isNotEmpty(trace), BpmTaskStack::getTrace, trace).orderByAsc(BpmTaskStack::getId));
    }
}
