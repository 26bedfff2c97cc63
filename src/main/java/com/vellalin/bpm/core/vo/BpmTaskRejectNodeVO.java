/*
 * Key, name and path of a node that a task may be rejected to.
 */
package com.vellalin.bpm.core.vo;

import lombok.Data;

/**
 * 可驳回的节点
 */
@Data
public class BpmTaskRejectNodeVO {
    private String key;
    private String name;
    private String path;
}
