/*
 * Holds the ordered guidance entries from NodeExplainPlugin. The handler scans them in order, and
 * an entry with no node id applies to every node.
 */
package com.vellalin.bpm.engine.plugin.global.nodeexplain;

import com.vellalin.bpm.engine.plugin.BpmPluginDef;

import java.util.List;

/**
 * @Description : 流程指引的实例对象。
 */
public class NodeExplainPluginDef implements  BpmPluginDef {

    private List<NodeExplain> nodeExplainList;

    public List<NodeExplain> getNodeExplainList() {
        return nodeExplainList;
    }

    public void setNodeExplainList(List<NodeExplain> nodeExplainList) {
        this.nodeExplainList = nodeExplainList;
    }
}
