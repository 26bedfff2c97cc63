/*
 * One exported process: its definition row, BPMN XML and configuration JSON, built either empty or
 * with all three fields.
 */
package com.vellalin.bpm.core.entity.overallview;

import com.vellalin.bpm.core.entity.BpmDefinition;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 导出的一个流程：定义、BPMN XML 与配置 JSON
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BpmExport {
    private BpmDefinition bpmDefinition;
    private String bpmnXml;
    private String defSetting;
}
