/*
 * Input for copying a process definition under a new key and name.
 */
package com.vellalin.bpm.core.dto;

import lombok.Data;

/**
 * 复制流程定义：来源定义ID，新的 key 与名字
 */
@Data
public class BpmDefinitionDuplicateDTO {
    private String defId;
    private String key;
    private String name;
}
