/*
 * Checks call-activity nodes of a process definition. A node with no linked sub-process key gets
 * an error. A node with a key gets a coded warning under "BPM-DEF-DUBDEF" that names the calling
 * process. The process-level and finish hooks do nothing.
 */
package com.vellalin.bpm.engine.validator.impl;

import cn.hutool.core.util.StrUtil;

import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmCallActivity;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.validator.BpmValidator;

import org.springframework.stereotype.Service;

@Service("bpmCallActivityValidator")
public class BpmCallActivityValidatorImpl implements BpmValidator {
    @Override
    public void validateProcess(ValidationContext context, BpmProcessDef processDef) {
    }

    @Override
    public void validateNode(ValidationContext context, BpmNodeDef nodeDef) {
        if (!NodeType.CALLACTIVITY.equals(nodeDef.getType())) {
            return;
        }
        // The cast depends on the CALLACTIVITY type check above, because every other node type has
        // already returned.
        BpmCallActivity bpmCallActivity = (BpmCallActivity) nodeDef;
        if (StrUtil.isEmpty(bpmCallActivity.getDefKey())) {
            context.addError(getClass().getName(), String.format("请配置外部子流程节点 [%s] 的关联子流程 ！", nodeDef.getName()));
        } else {
            // 使用外部子流程时，默认添加一条使用警告
            BpmDefinition bpmDefinition = context.getBpmProcessDef().getBpmDefinition();
            // The invoker is the referenced sub-process key rather than this class, so the warning
            // is attached to the called definition and can be grouped by it.
            context.addCodedWarning("BPM-DEF-DUBDEF", bpmCallActivity.getDefKey(), String.format("当前流程正在以外部子流程的形式被流程 “%s” [%s] 引用，请先移除关联",bpmDefinition.getName(),bpmDefinition.getKey()));
        }
    }

    @Override
    public void finishValidation(ValidationContext context) {
        // DO NOTHING
    }
}
