package com.vellalin.biz.api.constant;

/**
 * Replacement for the platform's form permission scopes.
 */
public enum BizPermissionType {

    /**
     * 流程级权限
     */
    FLOW,

    /**
     * 流程节点级权限
     */
    FLOW_NODE
}
