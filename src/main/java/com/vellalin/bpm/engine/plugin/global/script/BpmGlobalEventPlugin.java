/*
 * Runs configured global event handlers for process and task events. parseConfig maps the JSON
 * straight onto a BpmEventModel, and execute casts it back and calls dispatchEvent. dispatchEvent
 * acts only when the model's event keys contain the current event's key, and delegates the work to
 * BpmEventPluginInvoker. A BusinessMessage thrown by the handler passes through unchanged. Any
 * other throwable is rewrapped into a BusinessException naming the process, the event and the
 * model.
 */
package com.vellalin.bpm.engine.plugin.global.script;

import cn.hutool.core.collection.CollUtil;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.plugin.BpmConfigPlugin;
import com.vellalin.bpm.engine.plugin.BpmPluginDef;
import com.vellalin.bpm.engine.plugin.common.model.BpmEventModel;
import com.vellalin.bpm.engine.plugin.service.BpmEventPluginInvoker;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 全局事件插件
 *
 */
@Component("bpmGlobalEventPlugin")
public class BpmGlobalEventPlugin implements BpmConfigPlugin {
    /**
     * 流程事件插件调用器
     */
    @Autowired
    private BpmEventPluginInvoker bpmEventPluginInvoker;

    @Override
    public String getTitle() {
        return "全局事件";
    }

    @Override
    public String getKey() {
        return "globalEvent";
    }

    /**
     * 解析事件模型
     *
     * @param node 配置Json节点
     * @return 事件模型
     */
    public BpmEventModel parseEventModel(JsonNode node) {
        // A plain JSON-to-object mapping; unlike the node message plugin, no field gets extra
        // parsing.
        return JsonUtils.parseObject(node, BpmEventModel.class);
    }

    /**
     * 全局事件发送
     *
     * @param pluginEvent 事件
     * @param pluginDef model 模型
     * @param actionModel 动作参数
     */
    public void dispatchEvent(PluginEvent pluginEvent, BpmEventModel pluginDef, ActionModel actionModel) {

        //只有定义了的事件才执行
        if (pluginDef == null || !CollUtil.contains(pluginDef.getEventKeys(), pluginEvent.getKey())) {
            return;
        }

        // Throwable is caught, so errors as well as exceptions end up either rethrown or wrapped
        // below.
        try {
            bpmEventPluginInvoker.invoke(pluginEvent, pluginDef, actionModel);
        } catch (Throwable e) {
            // Business messages keep their own text for the caller instead of being wrapped into
            // the generic execution error.
            if (e instanceof BusinessMessage) {
                throw (BusinessMessage) e;
            }
            this.handleException(pluginEvent, pluginDef, actionModel, e);
        }
    }

    @Override
    public List<PluginEvent> getSupportEvents() {

        // Six events, each of which handleException can turn into a description; TASK_CREATE is
        // included here, covering the moment before assignees are set.
        return Arrays.asList(
                PluginEvent.PROCESS_STARTED,
                PluginEvent.PROCESS_MANUALEND,
                PluginEvent.TASK_COMPLETED,
                PluginEvent.TASK_CREATE,
                PluginEvent.TASK_CREATED,
                PluginEvent.PROCESS_COMPLETED
        );
    }

    /**
     * 全局事件抛出异常时,重新封装
     *
     * @param pluginEvent   事件
     * @param bpmEventModel 事件模型
     * @param actionModel   动作参数
     * @param e             原始异常
     */
    private void handleException(PluginEvent pluginEvent, BpmEventModel bpmEventModel, ActionModel actionModel, Throwable e) {
        // Every path through this method throws: an event outside the six supported ones gives
        // IllegalStateException without the original cause, and all others give BusinessException
        // carrying the cause.
        String pluginEventDescription = null;
        if (PluginEvent.PROCESS_STARTED.equals(pluginEvent)) {
            pluginEventDescription = "流程启动时";
        } else if (PluginEvent.PROCESS_COMPLETED.equals(pluginEvent)) {
            pluginEventDescription = "流程结束时";
        } else if (PluginEvent.PROCESS_MANUALEND.equals(pluginEvent)) {
            pluginEventDescription = "人工终止时";
        } else if (PluginEvent.TASK_CREATED.equals(pluginEvent)) {
            pluginEventDescription = "任务创建后";
        } else if (PluginEvent.TASK_CREATE.equals(pluginEvent)) {
            pluginEventDescription = "任务创建时-未分配人员";
        } else if (PluginEvent.TASK_COMPLETED.equals(pluginEvent)) {
            pluginEventDescription = "任务完成时";
        }else {
            throw new IllegalStateException("无法转换事件：" + pluginEvent.getKey());
        }
        BpmDefinition bpmDefinition = actionModel.getBpmProcessDef().getBpmDefinition();
        // For example, definition name "Leave", key "leave", version 3, event TASK_COMPLETED,
        // model description "notify" and error "timeout" give "流程：Leave(leave:3) 全局事件 在[任务完成时] 执行
        // [notify] 出错, 错误信息：timeout".
        String message = "流程：" + bpmDefinition.getName() + "(" + bpmDefinition.getKey() + ":" + bpmDefinition.getVersion() + ") 全局事件 在[" + pluginEventDescription + "] 执行 ["
                + bpmEventModel.getModelDescription() + "] 出错, 错误信息：" + e.getMessage();
        throw new BusinessException(BpmStatusCode.EVENT_PLUGIN_EXECUTE_ERROR.formatDefaultMessage(message), e);
    }

    @Override
    public void execute(PluginEvent event, BpmPluginDef def, ActionModel model) {
        // Expects the BpmEventModel produced by parseConfig; any other definition type fails the
        // cast.
        this.dispatchEvent(event, (BpmEventModel) def, model);
    }

    @Override
    public BpmPluginDef parseConfig(JsonNode node) {
        return this.parseEventModel(node);
    }
}
