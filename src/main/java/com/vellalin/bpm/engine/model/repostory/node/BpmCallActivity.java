/*
 * Call-activity node definition that adds the key of the process it invokes.
 */
package com.vellalin.bpm.engine.model.repostory.node;

import lombok.Getter;
import lombok.Setter;

/**
 * 外部子流程节点
 */
@Getter
@Setter
public class BpmCallActivity extends BpmNodeDef {
    private static final long serialVersionUID = 1L;

    /**
     * 被调用流程的 key
     */
    private String defKey;
}
