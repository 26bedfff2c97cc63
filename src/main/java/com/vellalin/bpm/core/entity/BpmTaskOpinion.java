/*
 * Row of bpm_task_opinion recording one step in handling a task. It holds the task and node, the
 * candidates, who approved and when, how long it took, the status key, and the opinion text with
 * its files.
 */
package com.vellalin.bpm.core.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.vellalin.bpm.api.enums.OpinionStatus;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 审批意见（任务流转记录）
 */
@Data
@TableName("bpm_task_opinion")
public class BpmTaskOpinion implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.INPUT)
    private String id;
    private String instId;
    private String taskId;
    private String taskDefKey;
    private String taskName;
    private String title;
    /**
     * 候选人，如 user/张三/1,group/部门/2
     */
    private String assignInfo;
    private String approver;
    private String approverName;
    private Date approveTime;
    private Long durationMs;
    /**
     * {@link OpinionStatus} 的 key
     */
    private String status;
    private String opinion;
    private String files;
    private String trace;
    private String actExecutionId;
    private String taskType;
    private String createBy;
    private Date createTime;

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Stores the enum's key, e.g. OpinionStatus.AGREE becomes "agree", so both overloads fill the
     * same string field; a null status throws NullPointerException.
     */
    public void setStatus(OpinionStatus status) {
        this.status = status.getKey();
    }
}
