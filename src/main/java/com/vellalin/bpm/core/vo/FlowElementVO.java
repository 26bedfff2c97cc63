/*
 * Id, name and engine element class name of one diagram element.
 */
package com.vellalin.bpm.core.vo;

import lombok.Data;

/**
 * 流程图元素
 */
@Data
public class FlowElementVO {
    private String id;
    private String name;
    /**
     * 引擎元素的类名，如 UserTask
     */
    private String type;
}
