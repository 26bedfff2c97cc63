/*
 * Defines a node of the process graph: its key, name, type, form, buttons, properties and
 * node-level plugins, plus links to the owning definition and to neighbour nodes. The links are
 * excluded from JSON so that serialising a node does not recurse through the graph, and toString
 * prints only key, name and type for the same reason. The traversal helper walks the outcome links
 * to find the next nodes of the wanted kinds.
 */
package com.vellalin.bpm.engine.model.repostory.node;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vellalin.bpm.api.model.BpmDef;
import com.vellalin.bpm.engine.model.repostory.BpmButton;
import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程节点定义。Nodes compare by identity; the graph links are not part of equals or toString.
 */
@Getter
@Setter
public class BpmNodeDef implements BpmDef {
    private static final long serialVersionUID = 1L;

    private String nodeKey;
    private String name;
    private NodeType type;
    /**
     * 节点图标ID（流程图用）
     */
    private String imageId;
    @JsonIgnore
    private BpmProcessDef bpmProcessDef;
    @JsonIgnore
    private List<BpmNodeDef> incomeNodes = new ArrayList<>();
    @JsonIgnore
    private List<BpmNodeDef> outcomeNodes = new ArrayList<>();
    private BpmForm nodeForm = new BpmForm();
    private BpmForm printForm;
    private List<BpmButton> buttonList = new ArrayList<>();
    private BpmNodeProperties bpmProperties = new BpmNodeProperties();
    private Map<String, BpmPluginDef> bpmPluginDefMap = new HashMap<>();

    /**
     * The node's properties, or defaults when none were set; never null.
     */
    @JsonIgnore
    public BpmNodeProperties getComputedBpmProperties() {
        // The setter can store null, so callers read through this method instead of the getter to
        // avoid null checks.
        return bpmProperties != null ? bpmProperties : new BpmNodeProperties();
    }

    /**
     * The first nodes of the given types reached through the outgoing nodes; nodes of other types
     * (gateways...) are passed through.
     */
    public List<BpmNodeDef> getTargetNodesFromOutcomeNodes(NodeType... types) {
        List<NodeType> typeList = Arrays.asList(types);
        List<BpmNodeDef> result = new ArrayList<>();
        // Visited nodes are tracked by identity, because equals is not overridden, which lets the
        // walk end on cycles.
        Set<BpmNodeDef> walked = new HashSet<>();
        // The walk is breadth-first from the direct successors. The node itself appears only if a
        // loop leads back to it and its type matches.
        LinkedList<BpmNodeDef> queue = new LinkedList<>(outcomeNodes);
        while (!queue.isEmpty()) {
            BpmNodeDef node = queue.remove();
            if (!walked.add(node)) {
                continue;
            }
            // A matching node ends the walk on that branch. For example, a user task followed by
            // an exclusive gateway with two user tasks behind it yields both tasks, not the
            // gateway, when asked for USERTASK.
            if (typeList.contains(node.getType())) {
                result.add(node);
            } else {
                queue.addAll(node.getOutcomeNodes());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{nodeKey='" + nodeKey + "', name='" + name + "', type=" + type + '}';
    }
}
