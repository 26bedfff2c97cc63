/*
 * Handles an Activiti event, which the class comment ties to a finished job, by running
 * ContextCleanUtils.executeAll; the event's own data is never read.
 */
package com.vellalin.bpm.engine.listener;

import com.vellalin.base.common.utils.ContextCleanUtils;
import com.vellalin.bpm.act.listener.ActivitiEventHandler;
import com.vellalin.bpm.core.manager.BpmTaskManager;

import org.activiti.engine.delegate.event.ActivitiEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * JOB执行结束监听器, 用来清理上下文
 */
@Component
public class JobExecutedListener implements ActivitiEventHandler {
    @Autowired
    BpmTaskManager bpmTaskManager;

    @Override
    public void handleEvent(ActivitiEvent event) {
        ContextCleanUtils.executeAll();
    }
}
