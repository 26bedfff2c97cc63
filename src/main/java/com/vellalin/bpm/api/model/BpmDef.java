package com.vellalin.bpm.api.model;

import java.io.Serializable;

/**
 * 流程定义中可解析的元素（流程、节点、表单、插件配置）
 */
public interface BpmDef extends Serializable {
}
