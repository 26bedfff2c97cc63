/*
 * Row of bpm_definition describing one version of a process definition. It links to the engine's
 * definition, model and deployment, and carries audit fields for who created it and who last
 * updated it.
 */
package com.vellalin.bpm.core.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程定义
 */
@Data
@TableName("bpm_definition")
public class BpmDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ids are supplied by the caller (IdType.INPUT).
     */
    @TableId(type = IdType.INPUT)
    private String id;
    private String name;
    private String key;
    private String desc;
    private String typeCode;
    private String status;
    /**
     * 引擎的流程定义、模型与部署ID
     */
    private String actDefId;
    private String actModelId;
    private String actDeployId;
    private Integer version;
    /**
     * 1 为该 key 的主版本
     */
    private Integer isMain;
    private Integer hidden;
    private String iconStyle;
    private Integer sn;
    private Integer supportMobile;
    private String processEditor;
    private Integer rev;
    private Date createTime;
    private String createBy;
    private String creator;
    private Date updateTime;
    private String updateBy;
    private String updater;
}
