/*
 * Row of bpm_task_identitylink naming one candidate of a task: the kind of identity, its id and
 * name, a combined permission code and a status.
 */
package com.vellalin.bpm.core.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;

/**
 * 任务候选人
 */
@Data
@TableName("bpm_task_identitylink")
public class BpmTaskIdentitylink implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Caller-assigned id (IdType.INPUT).
     */
    @TableId(type = IdType.INPUT)
    private String id;
    /**
     * taskId and instId let candidates be read per task or per instance.
     */
    private String taskId;
    private String instId;
    /**
     * 身份类型（user、org、role、post...）、名字与ID
     */
    private String type;
    private String identityName;
    private String identity;
    /**
     * 权限编码，如 user-1，便于按身份查询任务
     */
    private String permissionCode;
    /**
     * {@link com.vellalin.bpm.enums.BpmTaskIdentitylinkStatus} 的 key
     */
    private String status;
}
