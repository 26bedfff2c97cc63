/*
 * Enumerates node kinds, each with the BPMN element name used as its key and a Chinese display
 * label.
 */
package com.vellalin.bpm.engine.model.repostory.node;

/**
 * 节点类型
 */
public enum NodeType {

    START("start", "开始节点"),
    END("end", "结束节点"),
    USERTASK("userTask", "用户任务"),
    SERVICETASK("serviceTask", "服务任务"),
    EXCLUSIVEGATEWAY("exclusiveGateway", "排他网关"),
    INCLUSIVEGATEWAY("inclusiveGateway", "包容网关"),
    PARALLELGATEWAY("parallelGateway", "并行网关"),
    CALLACTIVITY("callActivity", "外部子流程"),
    SUBPROCESS("subProcess", "内部子流程"),
    SEQUENCEFLOW("sequenceFlow", "连线");

    private final String type;
    private final String value;

    NodeType(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case; an unknown key gives null.
     */
    public static NodeType fromKey(String key) {
        // Compares against the BPMN-style key, not the constant name, so "usertask" matches
        // USERTASK. A null key matches nothing and yields null.
        for (NodeType c : values()) {
            if (c.type.equalsIgnoreCase(key)) {
                return c;
            }
        }
        return null;
    }
}
