/*
 * Serves as the base for listeners on process start and end events. handleEvent picks the plugin
 * event for the event type and builds an ActionModel from the event's execution. It then calls
 * beforeTrigger, the plugins for that event, doTrigger and afterTrigger in that order.
 */
package com.vellalin.bpm.engine.listener;

import com.vellalin.bpm.act.listener.ActivitiEventListener;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.plugin.BpmPluginExecutor;

import org.activiti.engine.delegate.event.ActivitiEntityEvent;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 流程实例启动、结束事件的监听基类：组装模型，触发前，执行该事件的插件，触发，触发后
 */
public abstract class AbstractInstanceEventListener implements ActivitiEventListener {
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    @Autowired
    private BpmPluginExecutor bpmPluginExecutor;

    /**
     * 流程启动时触发的插件事件，为空则不处理启动
     */
    public abstract PluginEvent getStartedEvent();

    /**
     * 流程结束时触发的插件事件，为空则不处理结束
     */
    public abstract PluginEvent getCompletedEvent();

    public abstract void beforeTrigger(ActionModel actionModel);

    public abstract void doTrigger(ActionModel actionModel);

    public abstract void afterTrigger(ActionModel actionModel);

    protected abstract ActionModel buildActionModel(ExecutionEntity executionEntity);

    @Override
    public void handleEvent(ActivitiEvent event) {
        // Every event type other than PROCESS_STARTED is treated as completion, so this listener
        // must only receive start and end events.
        PluginEvent pluginEvent = ActivitiEventType.PROCESS_STARTED.equals(event.getType()) ? getStartedEvent() : getCompletedEvent();
        if (pluginEvent == null) {
            // A subclass that returns null skips that event entirely: no model is built and no
            // hook runs.
            return;
        }
        // The casts assume an entity event whose entity is an ExecutionEntity.
        ActionModel actionModel = buildActionModel((ExecutionEntity) ((ActivitiEntityEvent) event).getEntity());
        beforeTrigger(actionModel);
        bpmPluginExecutor.execute(pluginEvent, actionModel);
        doTrigger(actionModel);
        afterTrigger(actionModel);
    }
}
