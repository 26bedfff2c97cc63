/*
 * One process read for import: its definition, BPMN XML, configuration JSON and how to import it.
 */
package com.vellalin.bpm.core.entity.overallview;

import com.vellalin.bpm.core.entity.BpmDefinition;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 导入概览：一个流程的定义、BPMN XML、配置 JSON 与导入方式
 */
@Data
@NoArgsConstructor
public class BpmImportOverView {
    private BpmDefinition bpmDefinition;
    private String bpmnXml;
    private String defSetting;
    /**
     * "newVersion" 时新增主版本，否则更新已有的定义
     */
    private String importType;

    /**
     * Leaves bpmnXml and importType null until their setters are called.
     */
    public BpmImportOverView(BpmDefinition bpmDefinition, String defSetting) {
        this.bpmDefinition = bpmDefinition;
        this.defSetting = defSetting;
    }
}
