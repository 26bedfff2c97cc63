/*
 * Row of bpm_instance for one process instance, tied to its definition and engine instance, with
 * status, parent link, timing and audit fields. Two unmapped flags are read and written through
 * hasCreated(), hasUpdate() and their setters rather than through Lombok accessors.
 */
package com.vellalin.bpm.core.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程实例
 */
@Data
@TableName("bpm_instance")
public class BpmInstance implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id is assigned by the caller before insert.
     */
    @TableId(type = IdType.INPUT)
    private String id;
    private String title;
    private String defId;
    private String defKey;
    private String defName;
    private String actDefId;
    /**
     * GlobalActivitiEventListener finds this row by actInstId, passing the engine instance id
     * taken from an event.
     */
    private String actInstId;
    private String typeCode;
    private String status;
    private String bizId;
    /**
     * 父实例ID与父流程中调用子流程的节点
     */
    private String parentId;
    private String superTaskDefKey;
    private Integer supportMobile;
    /**
     * 0 为未挂起
     */
    private Integer suspensionState = 0;
    private Date dueTime;
    private Date endTime;
    private Long durationMs;
    private String createBy;
    private String creator;
    private String createOrgId;
    private Date createTime;
    private String updateBy;
    private String updater;
    private Date updateTime;

    /**
     * Not stored: whether the row already exists, and whether it must be saved again.
     */
    @TableField(exist = false)
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean hasCreated;
    /**
     * Lombok accessors are turned off for both flags, so the four methods below are the only way
     * in; exist = false keeps MyBatis-Plus from mapping either flag to a column.
     */
    @TableField(exist = false)
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean hasUpdate;

    public boolean hasCreated() {
        return hasCreated;
    }

    public void setHasCreated(boolean hasCreated) {
        this.hasCreated = hasCreated;
    }

    public boolean hasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }
}
