/*
 * Serializable guide entry holding explanatory text for one node, or for all nodes when no node id
 * is given.
 */
package com.vellalin.bpm.engine.plugin.global.nodeexplain;

import lombok.Data;

import java.io.Serializable;

/**
 * 一条流程指引：节点（为空时所有节点）与说明
 */
@Data
public class NodeExplain implements Serializable {
    private static final long serialVersionUID = 1L;

    private String nodeId;
    private String explain;
}
