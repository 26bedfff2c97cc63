/*
 * Row of bpm_task_stack recording one node or flow an instance passed, with its task, parent
 * entry, node type, action name, and start and end times.
 */
package com.vellalin.bpm.core.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 任务堆栈：实例经过的节点与连线
 */
@Data
@TableName("bpm_task_stack")
public class BpmTaskStack implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Caller-assigned id (IdType.INPUT).
     */
    @TableId(type = IdType.INPUT)
    private String id;
    private String taskId;
    private String instId;
    private String parentId;
    private String taskDefKey;
    private String taskName;
    private String nodeType;
    private String actionName;
    private String trace;
    private Date startTime;
    private Date endTime;
}
