/*
 * Asks for an instance's or a task's opinions; isManager defaults to false.
 */
package com.vellalin.bpm.core.dto;

import lombok.Data;

/**
 * 获取审批意见的参数
 */
@Data
public class GetOpinionDTO {
    private String instanceId;
    private String taskId;
    /**
     * 是否补充确认候选人的意见
     */
    private Boolean isManager = false;
}
