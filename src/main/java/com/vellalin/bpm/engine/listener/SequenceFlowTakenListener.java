/*
 * Records each taken sequence flow as a task-stack entry. handleEvent looks up the action model
 * for the event's process instance in ActionContext. It builds a SEQUENCEFLOW entry chained under
 * the model's current stack entry and persists it. It then makes that entry the model's current
 * one, so the next node records it as parent, and clears the model's destinations.
 */
package com.vellalin.bpm.engine.listener;

import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.bpm.act.listener.ActivitiEventHandler;
import com.vellalin.bpm.core.entity.BpmTaskStack;
import com.vellalin.bpm.core.manager.BpmTaskStackManager;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import java.util.Collections;

import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.impl.ActivitiSequenceFlowTakenEventImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SequenceFlowTakenListener implements ActivitiEventHandler {
    @Autowired
    private BpmTaskStackManager taskStackManager;

    @Override
    public void handleEvent(ActivitiEvent event) {
        // The handler must only receive sequence-flow-taken events; any other event type throws
        // ClassCastException here.
        ActivitiSequenceFlowTakenEventImpl sequenceFlowEvent = (ActivitiSequenceFlowTakenEventImpl) event;
        // A model must exist for this process instance, otherwise the next line throws
        // NullPointerException.
        ActionModel actionModel = ActionContext.getActionModel(sequenceFlowEvent.getProcessInstanceId());
        BpmTaskStack oldTaskStack = actionModel.getTaskStack();

        BpmTaskStack sequenceFlowStack = new BpmTaskStack();
        sequenceFlowStack.setId(IdGeneratorUtils.nextId());
        sequenceFlowStack.setTaskDefKey(sequenceFlowEvent.getId());
        // A flow without an id takes the thread's multi-sequence line value, falling back to
        // "back" when that is empty too.
        if (StrUtil.isEmpty(sequenceFlowStack.getTaskDefKey())) {
            String nodeId = ActionModel.getThreadMulSequenceLine();
            if (StrUtil.isEmpty(nodeId)) {
                nodeId = "back";
            }
            sequenceFlowStack.setTaskDefKey(nodeId);
        }
        // The name joins source and target activity ids, e.g. "userTask1-》userTask2".
        sequenceFlowStack.setTaskName(String.format("%s-》%s", sequenceFlowEvent.getSourceActivityId(), sequenceFlowEvent.getTargetActivityId()));
        // A flow has no task, so the execution id is stored in the task id field.
        sequenceFlowStack.setTaskId(event.getExecutionId());
        sequenceFlowStack.setInstId(actionModel.getBpmInstance().getId());
        sequenceFlowStack.setNodeType(NodeType.SEQUENCEFLOW.getType());
        sequenceFlowStack.setActionName(actionModel.getActionName());

        if (oldTaskStack == null) {
            // With no current stack entry the parent id is "" rather than null, marking the first
            // entry in the chain.
            sequenceFlowStack.setParentId("");
        } else {
            sequenceFlowStack.setParentId(oldTaskStack.getId());
        }
        sequenceFlowStack.setTrace(ActionModel.peekMulInstOpTrace());
        taskStackManager.create(sequenceFlowStack);
        // This entry becomes the model's current stack entry, so the next recorded node chains
        // under it.
        actionModel.setTaskStack(sequenceFlowStack);

        // Destinations are reset to an empty list once a flow has been taken.
        actionModel.setDestination(Collections.emptyList());
    }
}
