/*
 * Describes the options for rejecting a task: the nodes it may go back to, back-mode and
 * back-user-mode strings, a path, and whether free back is allowed. Nodes are added through
 * addNode, which keeps the list unique by node key.
 */
package com.vellalin.bpm.core.vo;

import cn.hutool.core.collection.CollUtil;

import java.util.ArrayList;
import java.util.List;

public class BpmTaskRejectVO {

    private List<BpmTaskRejectNodeVO> nodes = new ArrayList<BpmTaskRejectNodeVO>();

    private String backModel;

    private String backUserModel;

    private String path;

    protected boolean allowFreeBack;


    public List<BpmTaskRejectNodeVO> getNodes() {
        return nodes;
    }

    /**
     * addNode appends to whatever list is set here, so the list must be mutable and must not be
     * null.
     */
    public void setNodes(List<BpmTaskRejectNodeVO> nodes) {
        this.nodes = nodes;
    }

    public String getBackModel() {
        return backModel;
    }

    public void setBackModel(String backModel) {
        this.backModel = backModel;
    }

    public String getBackUserModel() {
        return backUserModel;
    }

    public void setBackUserModel(String backUserModel) {
        this.backUserModel = backUserModel;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isAllowFreeBack() {
        return allowFreeBack;
    }

    public void setAllowFreeBack(boolean allowFreeBack) {
        this.allowFreeBack = allowFreeBack;
    }

    /**
     * Uses Hutool's CollUtil.findOne to look for a node with the same key. If one exists, the
     * method returns without changing its name or path, so the first add for a key wins. Example:
     * addNode("a","X",p1) followed by addNode("a","Y",p2) leaves one node, named X, with path p1.
     * Each stored node needs a non-null key, because equals is called on it.
     */
    public void addNode(String nodeKey, String nodeName, String path) {
        BpmTaskRejectNodeVO node = CollUtil.findOne(this.nodes,
                rejectNode -> rejectNode.getKey().equals(nodeKey));
        if (node != null) {
            return;
        }
        node = new BpmTaskRejectNodeVO();
        node.setKey(nodeKey);
        node.setName(nodeName);
        node.setPath(path);
        this.nodes.add(node);
    }
}
