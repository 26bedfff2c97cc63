/*
 * Builds the node graph of a process definition from Activiti BPMN flow elements in two passes.
 * The first pass turns each supported element into a node definition, descending level by level
 * into embedded subprocesses and collecting sequence flows. The second pass links source and
 * target nodes through those flows and records gateway conditions. The finished list replaces the
 * definition's node list, and BpmDefSettingParser relies on it being present.
 */
package com.vellalin.bpm.engine.parser;

import cn.hutool.core.util.StrUtil;

import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmCallActivity;
import com.vellalin.bpm.engine.model.repostory.node.BpmGateWay;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.springframework.stereotype.Component;

/**
 * BPMN 元素转为流程节点定义：类型、名称、进出节点、网关分支条件、外部子流程 key
 */
@Component
public class BpmDefNodeHandler {

    public void parseNodeDefs(BpmProcessDef bpmProcessDef, Collection<FlowElement> flowElements) {
        List<BpmNodeDef> nodeDefs = new ArrayList<>();
        // Keys are BPMN element ids; a repeated id leaves only the later node in the map, though
        // both stay in the list.
        Map<String, BpmNodeDef> nodeDefMap = new HashMap<>();
        // Flows are deferred until every node exists, because a flow can point to an element that
        // has not been visited yet.
        List<SequenceFlow> sequenceFlows = new ArrayList<>();

        // 先处理外层元素，内嵌子流程的元素排在其后，开始节点因此总是外层的开始事件
        LinkedList<Collection<FlowElement>> containers = new LinkedList<>();
        containers.add(flowElements);
        while (!containers.isEmpty()) {
            // pop takes from the head and subprocess containers are appended at the tail, so
            // containers are processed level by level.
            for (FlowElement element : containers.pop()) {
                if (element instanceof SequenceFlow) {
                    sequenceFlows.add((SequenceFlow) element);
                    continue;
                }
                BpmNodeDef nodeDef = createNodeDef(element);
                if (nodeDef == null) {
                    continue;
                }
                // The BPMN element id becomes the node key used for flow linking and for nodeMap
                // lookups in the settings.
                nodeDef.setNodeKey(element.getId());
                nodeDef.setName(element.getName());
                nodeDef.setBpmProcessDef(bpmProcessDef);
                nodeDefs.add(nodeDef);
                nodeDefMap.put(nodeDef.getNodeKey(), nodeDef);
                // The subprocess node itself is kept and its children are queued, so inner nodes
                // come after all outer ones.
                if (element instanceof SubProcess) {
                    containers.add(((SubProcess) element).getFlowElements());
                }
            }
        }

        for (SequenceFlow flow : sequenceFlows) {
            BpmNodeDef source = nodeDefMap.get(flow.getSourceRef());
            BpmNodeDef target = nodeDefMap.get(flow.getTargetRef());
            // Flows that touch skipped elements, such as boundary events, are dropped instead of
            // failing.
            if (source == null || target == null) {
                continue;
            }
            // Links are appended in flow order and kept in both directions, so traversal can go
            // forward and backward.
            source.getOutcomeNodes().add(target);
            target.getIncomeNodes().add(source);
            // Only gateways record conditions; a condition on a flow leaving a task is not stored,
            // and a blank condition gets no entry.
            if (source instanceof BpmGateWay && StrUtil.isNotBlank(flow.getConditionExpression())) {
                ((BpmGateWay) source).getOutGoingConditions().put(target.getNodeKey(), flow.getConditionExpression());
            }
        }
        // Replaces any previous list instead of merging into it.
        bpmProcessDef.setBpmNodeDefList(nodeDefs);
    }

    /**
     * 不作为节点的元素（如边界事件、数据对象）返回 null
     */
    private BpmNodeDef createNodeDef(FlowElement element) {
        if (element instanceof StartEvent) {
            return withType(new BpmNodeDef(), NodeType.START);
        } else if (element instanceof EndEvent) {
            return withType(new BpmNodeDef(), NodeType.END);
        } else if (element instanceof UserTask) {
            return withType(new BpmNodeDef(), NodeType.USERTASK);
        } else if (element instanceof ServiceTask) {
            return withType(new BpmNodeDef(), NodeType.SERVICETASK);
        } else if (element instanceof SubProcess) {
            return withType(new BpmNodeDef(), NodeType.SUBPROCESS);
        } else if (element instanceof CallActivity) {
            BpmCallActivity callActivity = new BpmCallActivity();
            // The called element is the key of the process the call activity starts.
            callActivity.setDefKey(((CallActivity) element).getCalledElement());
            return withType(callActivity, NodeType.CALLACTIVITY);
        } else if (element instanceof ExclusiveGateway) {
            return withType(newGateWay(), NodeType.EXCLUSIVEGATEWAY);
        } else if (element instanceof InclusiveGateway) {
            return withType(newGateWay(), NodeType.INCLUSIVEGATEWAY);
        } else if (element instanceof ParallelGateway) {
            return withType(newGateWay(), NodeType.PARALLELGATEWAY);
        }
        return null;
    }

    private BpmGateWay newGateWay() {
        BpmGateWay gateWay = new BpmGateWay();
        // The map is pre-filled so the flow pass can put conditions without null checks.
        gateWay.setOutGoingConditions(new HashMap<>());
        return gateWay;
    }

    private BpmNodeDef withType(BpmNodeDef nodeDef, NodeType type) {
        nodeDef.setType(type);
        return nodeDef;
    }
}
