/*
 * Serializable configuration of one node message: the triggering event, the node scope, an
 * optional Groovy send condition, a template and comma-separated message types, plus recipient
 * rules. Recipient rules are excluded from Jackson binding and must be filled in separately.
 */
package com.vellalin.bpm.engine.plugin.global.nodemessage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vellalin.bpm.engine.plugin.identityresolver.IdentityResolverConfig;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 一条节点消息配置
 */
@Data
public class NodeMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * {@link com.vellalin.bpm.api.plugin.enums.PluginEvent} 的 key
     */
    private String event;
    /**
     * 节点ID，为空时所有节点
     */
    private String nodeId;
    /**
     * 发送条件（Groovy，返回 Boolean）
     */
    private String condition;
    private String desc;
    private String templateCode;
    /**
     * 消息类型，逗号分隔
     */
    private String msgType;
    /**
     * Parsed by the identity resolver strategy, not by Jackson.
     */
    @JsonIgnore
    private List<IdentityResolverConfig> userRules;
}
