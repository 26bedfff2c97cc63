/*
 * Spring application event carrying the process instance that ended; the instance is the event
 * source, and getBpmInstance casts it back.
 */
package com.vellalin.bpm.core.event;

import com.vellalin.bpm.core.entity.BpmInstance;

import org.springframework.context.ApplicationEvent;

/**
 * 流程实例终止事件
 */
public class InstanceEndEvent extends ApplicationEvent {

    public InstanceEndEvent(BpmInstance bpmInstance) {
        super(bpmInstance);
    }

    public BpmInstance getBpmInstance() {
        return (BpmInstance) getSource();
    }
}
