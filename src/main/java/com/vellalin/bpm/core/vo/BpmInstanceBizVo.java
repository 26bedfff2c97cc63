/*
 * Pairs a process instance id with its business key and status.
 */
package com.vellalin.bpm.core.vo;

import lombok.Data;

/**
 * 实例与业务主键
 */
@Data
public class BpmInstanceBizVo {
    private String instId;
    private String bizId;
    private String status;
}
