/*
 * Serializable per-node behaviour settings: the assignee mode when returning after a rejection,
 * free choice of the next node, and how next-node users are selected.
 */
package com.vellalin.bpm.engine.model.repostory.node;

import lombok.Data;

import java.io.Serializable;

/**
 * 节点属性配置
 */
@Data
public class BpmNodeProperties implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 驳回后返回时的处理人方式，"history" 为该节点上次的审批人
     */
    private String backUserModel;
    /**
     * 是否可自由选择下一节点
     */
    private Boolean custGatewayRouter = false;
    /**
     * 下一节点人员选择方式，"no" 为不可选
     */
    private String custNodeUser;
}
