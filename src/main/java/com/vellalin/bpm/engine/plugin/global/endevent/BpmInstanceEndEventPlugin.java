/*
 * Registers a global plugin that runs configured event models when a process instance completes
 * normally or is ended manually, reusing AbstractEventPlugin for parsing and dispatch. Its only
 * added behavior turns invocation failures into a BusinessException whose message names the
 * process definition, the kind of ending and the model type.
 */
package com.vellalin.bpm.engine.plugin.global.endevent;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.plugin.common.event.AbstractEventPlugin;
import com.vellalin.bpm.engine.plugin.common.model.BpmEventModel;
import com.vellalin.bpm.engine.plugin.service.BpmEventPluginInvoker;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 实例结束事件的插件。
 */
@Component("bpmInstanceEndEventPlugin")
public class BpmInstanceEndEventPlugin extends AbstractEventPlugin {

    /**
     * @param bpmEventPluginInvoker BPM事件插件执行器。
     */
    public BpmInstanceEndEventPlugin(BpmEventPluginInvoker bpmEventPluginInvoker) {
        super(bpmEventPluginInvoker);
    }

    @Override
    public String getTitle() {
        return "实例结束事件";
    }

    @Override
    public String getKey() {
        return "instanceEndEvent";
    }

    @Override
    public boolean isGlobal() {
        return true;
    }

    @Override
    public List<PluginEvent> getSupportEvents() {
        // These two events are also the only ones that handleException can label.
        return Arrays.asList(PluginEvent.PROCESS_COMPLETED, PluginEvent.PROCESS_MANUALEND);
    }

    @Override
    protected void handleException(PluginEvent pluginEvent, BpmEventModel bpmEventModel, ActionModel actionModel, Throwable e) {
        String pluginEventDescription;
        if (PluginEvent.PROCESS_COMPLETED.equals(pluginEvent)) {
            pluginEventDescription = "正常结束";
        } else if (PluginEvent.PROCESS_MANUALEND.equals(pluginEvent)) {
            pluginEventDescription = "人工终止";
        } else {
            // Any other event replaces the original failure with this IllegalStateException.
            throw new IllegalStateException("无法转换事件：" + pluginEvent.getKey());
        }

        // 获取流程信息
        BpmDefinition bpmDefinition = actionModel.getBpmProcessDef().getBpmDefinition();

        // Example: definition name Leave, key leave, version 2, completed event and a script model
        // give 流程：Leave(leave:2) 实例结束事件 正常结束 执行 [Groovy脚本]出错， followed by the cause's message. A
        // model type other than script makes getModelDescription throw before the message is
        // built.
        String message = "流程："+ bpmDefinition.getName() +"("+bpmDefinition.getKey() +":" + bpmDefinition.getVersion() +") 实例结束事件 "+ pluginEventDescription +" 执行 [" + bpmEventModel.getModelDescription() + "]出错，"
                + " 错误信息："+ e.getMessage();
        throw new BusinessException(BpmStatusCode.EVENT_PLUGIN_EXECUTE_ERROR.formatDefaultMessage(message), e);
    }

}
