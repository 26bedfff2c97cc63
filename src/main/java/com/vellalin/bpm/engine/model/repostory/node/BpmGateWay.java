/*
 * Gateway node definition that keeps the BPMN condition expression of each conditional outgoing
 * flow, keyed by target node key. Unconditional flows have no entry.
 */
package com.vellalin.bpm.engine.model.repostory.node;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * 网关节点
 */
@Getter
@Setter
public class BpmGateWay extends BpmNodeDef {
    private static final long serialVersionUID = 1L;

    /**
     * 出口条件，按目标节点 key
     */
    private Map<String, String> outGoingConditions;

    /**
     * The nodes the gateway may lead to, before any condition is evaluated.
     */
    public List<BpmNodeDef> preOutGoingNodes() {
        return getOutcomeNodes();
    }
}
