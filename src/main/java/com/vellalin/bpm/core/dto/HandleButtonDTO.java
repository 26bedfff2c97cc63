/*
 * Context passed when building buttons: the constructor sets the process definition and the
 * read-only flag, while instance, node and task stay null until their setters are called.
 */
package com.vellalin.bpm.core.dto;

import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;

import lombok.Data;

/**
 * 生成按钮时传给各动作处理器的上下文
 */
@Data
public class HandleButtonDTO {
    private BpmProcessDef bpmProcessDef;
    private boolean readOnly;
    private BpmInstance bpmInstance;
    private BpmNodeDef bpmNodeDef;
    private BpmTask bpmTask;

    public HandleButtonDTO(BpmProcessDef bpmProcessDef, boolean readOnly) {
        this.bpmProcessDef = bpmProcessDef;
        this.readOnly = readOnly;
    }
}
