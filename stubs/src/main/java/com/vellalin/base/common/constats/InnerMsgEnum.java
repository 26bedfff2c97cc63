package com.vellalin.base.common.constats;

/**
 * Replacement for the platform's inner message kinds.
 */
public enum InnerMsgEnum {

    /**
     * 流程节点消息
     */
    WF_NODE_MESSAGE("wfNodeMessage");

    private final String key;

    InnerMsgEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
