/*
 * Row of bpm_task for one task of an instance, tied to the engine task and execution, the node key
 * and the definition. It also holds assignee names, status, priority, type, parent and audit
 * fields.
 */
package com.vellalin.bpm.core.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程任务
 */
@Data
@TableName("bpm_task")
public class BpmTask implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Caller-assigned id (IdType.INPUT).
     */
    @TableId(type = IdType.INPUT)
    private String id;
    private String name;
    private String title;
    private String instId;
    /**
     * actTaskId and actExecutionId link this row to the engine's task and execution.
     */
    private String actTaskId;
    private String actExecutionId;
    private String nodeKey;
    private String defId;
    private String assigneeNames;
    private String status;
    private Integer priority;
    private Date dueTime;
    private String taskType;
    private String parentId;
    /**
     * 驳回后完成时返回的节点
     */
    private String backNode;
    private String typeCode;
    private Integer supportMobile;
    /**
     * Starts at 0, like the instance's suspensionState.
     */
    private Integer suspensionState = 0;
    private Date createTime;
    private String createBy;
    private String createOrgId;
    private Date updateTime;
    private String updateBy;
    private String updater;
}
