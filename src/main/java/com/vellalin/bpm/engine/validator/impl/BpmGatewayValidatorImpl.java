/*
 * For inclusive and exclusive gateway nodes, checks that each outgoing target node has an entry in
 * the gateway's outgoing-condition map, keyed by the target's node key. It adds one error for each
 * target that has no entry. Other node types and gateways with no outgoing nodes are skipped, and
 * the process and finish hooks do nothing.
 */
package com.vellalin.bpm.engine.validator.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmGateWay;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.validator.BpmValidator;

import java.util.Collections;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service("bpmGatewayValidator")
public class BpmGatewayValidatorImpl implements BpmValidator {
    @Override
    public void validateProcess(ValidationContext context, BpmProcessDef processDef) {
    }

    @Override
    public void validateNode(ValidationContext context, BpmNodeDef nodeDef) {
        if (!NodeType.INCLUSIVEGATEWAY.equals(nodeDef.getType())
                && !NodeType.EXCLUSIVEGATEWAY.equals(nodeDef.getType())) {
            return;
        }
        if (CollUtil.isEmpty(nodeDef.getOutcomeNodes())) {
            return;
        }
        BpmGateWay bpmGateWay = (BpmGateWay) nodeDef;
        // A null condition map is treated as empty, so every outgoing branch is then reported.
        Map<String, String> outGoingConditions = ObjectUtil.defaultIfNull(bpmGateWay.getOutGoingConditions(), Collections.emptyMap());
        for (BpmNodeDef outcomeNode : nodeDef.getOutcomeNodes()) {
            // Only the presence of the key is checked, not the condition value. For example, with
            // targets A and B and conditions holding only A's key, one error is raised, for
            // gateway --> B.
            if (!outGoingConditions.containsKey(outcomeNode.getNodeKey())) {
                context.addError(getClass().getName(), String.format("请配置 [%s] --> [%s] 节点的分支条件！", nodeDef.getName(), outcomeNode.getName()));
            }
        }
    }

    @Override
    public void finishValidation(ValidationContext context) {
        // DO NOTHING
    }
}
