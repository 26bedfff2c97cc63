/*
 * Row of bpm_bytearray holding a long text under a caller-given id, with a category telling what
 * the text is.
 */
package com.vellalin.bpm.core.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 大文本存储，如流程定义的配置 JSON
 */
@Data
@NoArgsConstructor
@TableName("bpm_bytearray")
public class BpmByteArray implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id is set by the caller and is not generated on insert.
     */
    @TableId(type = IdType.INPUT)
    private String id;
    private String bytes;
    private String category;

    public BpmByteArray(String id, String bytes, String category) {
        this.id = id;
        this.bytes = bytes;
        this.category = category;
    }
}
