package com.vellalin.bpm.engine.plugin;

import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.engine.action.model.ActionModel;

/**
 * 不可配置的流程插件。不需要配置就可以获得数据执行的插件
 */
public interface BpmRuntimePlugin extends BpmPlugin {


    /**
     * 执行代码
     *
     * @param eventType   事件类型，用户插件支持不同的事件
     * @param actionModel 操作模型。包括了流程执行过程中所有的必要数据
     */
    void execute(PluginEvent eventType, ActionModel actionModel);

}
