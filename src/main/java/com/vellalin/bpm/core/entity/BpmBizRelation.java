/*
 * Row of bpm_biz_relation linking an instance and its definition to a business record, named by
 * its id and object code.
 */
package com.vellalin.bpm.core.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

import java.io.Serializable;

/**
 * 流程实例与业务数据的关联
 */
@Data
@TableName("bpm_biz_relation")
public class BpmBizRelation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IdType.INPUT means the caller must set the id before insert.
     */
    @TableId(type = IdType.INPUT)
    private String id;
    private String bizId;
    private String bizObjectCode;
    private String instId;
    private String defId;
}
