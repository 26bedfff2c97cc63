/*
 * Serializable code-and-name pair naming a business object attached to a process definition.
 */
package com.vellalin.bpm.engine.model.repostory;

import lombok.Data;

import java.io.Serializable;

/**
 * 流程的业务对象
 */
@Data
public class BpmBizModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 业务对象编码
     */
    private String code;
    private String name;
}
