/*
 * Serializable pairing of a node key with a Groovy script that runs before that node's form is
 * shown.
 */
package com.vellalin.bpm.engine.model.repostory.node;

import lombok.Data;

import java.io.Serializable;

/**
 * 节点表单初始化脚本
 */
@Data
public class BpmNodeInit implements Serializable {
    private static final long serialVersionUID = 1L;

    private String nodeKey;
    /**
     * 表单展示前执行的 Groovy 脚本
     */
    private String beforeShow;
}
