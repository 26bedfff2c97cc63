/*
 * Serializable declaration of a process variable: its key and name, the type used to convert its
 * default value, and how it is shared with a parent process.
 */
package com.vellalin.bpm.engine.model.repostory;

import lombok.Data;

import java.io.Serializable;

/**
 * 流程变量定义
 */
@Data
public class BpmVariable implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    /**
     * 变量类型，默认值按其转换
     */
    private String varType;
    private String defaultValue;
    /**
     * 与父流程共享方式："share" 启动时取父流程的值，"writeBack" 结束时回写父流程
     */
    private String shareType;
}
