/*
 * Stands in for a node's outgoing sequence flows and re-resolves them from the action model in
 * ActionContext on every size or get. With no action or no destination the node's own flows are
 * used, and the EMPTY_FLOWS sentinel yields none. Otherwise one synthetic flow per destination is
 * built once and cached on the action model.
 */
package com.vellalin.bpm.engine.activiti.flow;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.utils.CastUtils;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.engine.impl.bpmn.behavior.GatewayActivityBehavior;

/**
 * Outgoing flows redirected to the destinations set on the current action model
 */
public class DestinationFlowList extends AbstractList {

    /**
     * Compared by reference, so an equal but different empty list falls back to the default flows.
     */
    public static final List<String> EMPTY_FLOWS = Collections.unmodifiableList(new ArrayList<>(0));

    private final BpmnModel bpmnModel;
    private final FlowNode currentFlowNode;
    private final List<SequenceFlow> outgoingFlows;

    public DestinationFlowList(BpmnModel bpmnModel, FlowNode currentFlowNode, List<SequenceFlow> outgoingFlows) {
        this.bpmnModel = bpmnModel;
        this.currentFlowNode = currentFlowNode;
        this.outgoingFlows = outgoingFlows;
    }

    private List<SequenceFlow> resolveOutgoingFlows() {
        ActionModel actionModel = ActionContext.getActionModel();

        // No action in progress: use the original flows
        if (actionModel == null) {
            return outgoingFlows;
        }

        // Sentinel destination: no outgoing flow
        if (EMPTY_FLOWS == actionModel.getDestination()) {
            return Collections.emptyList();
        }

        // No destination given: use the original flows
        if (CollUtil.isEmpty(actionModel.getDestination())) {
            // Drops cached destination flows so a later destination on the same model is built
            // afresh.
            actionModel.unbindResource(this.getClass());
            return outgoingFlows;
        }

        // Flows built earlier for this action are cached on the model
        List<SequenceFlow> destinationFlows = CastUtils.cast(actionModel.getResource(this.getClass()));
        if (destinationFlows == null) {
            // Keyed by the class, so every DestinationFlowList used during one action shares the
            // flows built first.
            actionModel.bindResource(this.getClass(), destinationFlows = new ArrayList<>(actionModel.getDestination().size()));
            for (String destination : actionModel.getDestination()) {
                FlowNode destFlowNode = (FlowNode) bpmnModel.getFlowElement(destination);
                // A destination key missing from the BPMN model fails the action with
                // BPM_SKIP_TARGET_NODE_LOST.
                Assert.notNull(destFlowNode, () -> new BusinessException(BpmStatusCode.BPM_SKIP_TARGET_NODE_LOST.formatDefaultMessage(destination)));

                if(destFlowNode.getBehavior() instanceof GatewayActivityBehavior){
                    // Clears a gateway target's incoming flows on the BPMN model itself.
                    destFlowNode.getIncomingFlows().clear();
                }
                SequenceFlow sequenceFlow = new SequenceFlow();
                // All synthetic flows share the id back.
                sequenceFlow.setId("back");
                sequenceFlow.setSourceFlowElement(this.currentFlowNode);
                sequenceFlow.setTargetFlowElement(destFlowNode);

                destinationFlows.add(sequenceFlow);
            }
        }

        return destinationFlows;
    }


    public SequenceFlow getFlow(int index){
        List<SequenceFlow> flows = resolveOutgoingFlows();
        // CollUtil.get returns null outside the range and counts a negative index from the end.
        return CollUtil.get(flows, index);
    }

    @Override
    public int size() {
        // Resolved on each call, so the size follows whichever action model is current.
        List<SequenceFlow> flows = resolveOutgoingFlows();
        return CollUtil.size(flows);
    }

    @Override
    public Object get(int index) {
        return getFlow(index);
    }

}
