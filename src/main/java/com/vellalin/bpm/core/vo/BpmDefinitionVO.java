/*
 * Extends the process definition entity with its BPMN XML and configuration JSON as plain strings,
 * for the process designer.
 */
package com.vellalin.bpm.core.vo;

import com.vellalin.bpm.core.entity.BpmDefinition;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程设计：定义、BPMN XML 与配置 JSON
 */
@Getter
@Setter
public class BpmDefinitionVO extends BpmDefinition {
    private static final long serialVersionUID = 1L;

    private String bpmnXml;
    /**
     * 流程配置 JSON 字符串
     */
    private String defSetting;
}
