/*
 * Runs the script configured for a process event, giving it the action's merged variables plus the
 * event key.
 */
package com.vellalin.bpm.engine.plugin.service;

import cn.hutool.core.text.CharSequenceUtil;

import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.plugin.common.model.BpmEventModel;
import com.vellalin.bpm.engine.util.BpmActionUtil;
import com.vellalin.groovy.script.api.IGroovyScriptEngine;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程事件插件调用器：执行事件模型配置的脚本
 */
@Component
public class BpmEventPluginInvoker {
    @Autowired
    private IGroovyScriptEngine groovyScriptEngine;

    public void invoke(PluginEvent pluginEvent, BpmEventModel bpmEventModel, ActionModel actionModel) {
        // Only the script model is supported, compared ignoring case; any other model, including
        // null, throws before anything runs.
        if (!CharSequenceUtil.equalsIgnoreCase(bpmEventModel.getModel(), "script")) {
            throw new IllegalStateException("不支持的事件模型：" + bpmEventModel.getModel());
        }
        // A fresh map comes back from BpmActionUtil, so adding the event type leaves the process
        // variables untouched.
        Map<String, Object> vars = BpmActionUtil.getModelVariableMap(actionModel);
        vars.put(ActionModel.VAR_EVENTTYPE, pluginEvent.getKey());
        groovyScriptEngine.evaluate(bpmEventModel.getScript().getScript(), vars);
    }
}
