/*
 * Number of processes under one category code in the category tree.
 */
package com.vellalin.bpm.core.vo;

import lombok.Data;

/**
 * 分类树节点的流程数量
 */
@Data
public class BpmTypeTreeCountVO {
    private String typeCode;
    private Integer count;
}
