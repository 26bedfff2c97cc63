/*
 * Task action parameters, plus the id of the task the action applies to.
 */
package com.vellalin.bpm.core.dto.action;

import com.vellalin.bpm.api.TaskActionParams;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务动作参数
 */
@Getter
@Setter
public class TaskActionDTO extends TaskActionParams {
    private String taskId;
}
