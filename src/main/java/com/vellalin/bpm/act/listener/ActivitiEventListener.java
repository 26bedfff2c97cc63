/*
 * Contract for a listener that takes one Activiti engine event per call.
 */
package com.vellalin.bpm.act.listener;

import org.activiti.engine.delegate.event.ActivitiEvent;

/**
 * 流程事件监听器，由 {@link GlobalActivitiEventListener} 按事件类型分发
 */
public interface ActivitiEventListener {

    void handleEvent(ActivitiEvent event);
}
