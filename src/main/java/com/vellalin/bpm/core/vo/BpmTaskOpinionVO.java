/*
 * Extends a task opinion record with the type of the node it belongs to and an Integer ordering
 * index. Both stay null until set.
 */
package com.vellalin.bpm.core.vo;

import com.vellalin.bpm.core.entity.BpmTaskOpinion;

public class BpmTaskOpinionVO extends BpmTaskOpinion {
    /**
     * The nodeType string used for sign tasks, for comparison against getNodeType.
     */
    public static final String NODE_TYPE_CUSTTASK = "signTask";

    private String nodeType;
    private Integer serialIndex;

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public Integer getSerialIndex() {
        return serialIndex;
    }

    public void setSerialIndex(Integer serialIndex) {
        this.serialIndex = serialIndex;
    }
}
