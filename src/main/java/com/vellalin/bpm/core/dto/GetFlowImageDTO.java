/*
 * Picks the flow image to draw by definition, instance or task id.
 */
package com.vellalin.bpm.core.dto;

import lombok.Data;

/**
 * 获取流程图的参数：定义、实例或任务
 */
@Data
public class GetFlowImageDTO {
    private String defId;
    private String instanceId;
    private String taskId;
}
