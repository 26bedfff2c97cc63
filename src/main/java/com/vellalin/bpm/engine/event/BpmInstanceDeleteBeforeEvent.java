/*
 * Spring application event whose source is a BpmInstance. getBpmInstance returns the source
 * already cast, so listeners receive the typed instance.
 */
package com.vellalin.bpm.engine.event;

import com.vellalin.bpm.core.entity.BpmInstance;

import org.springframework.context.ApplicationEvent;

/**
 * 流程实例删除事件
 */
public class BpmInstanceDeleteBeforeEvent extends ApplicationEvent {

    public BpmInstanceDeleteBeforeEvent(BpmInstance bpmInstance) {
        super(bpmInstance);
    }

    public BpmInstance getBpmInstance() {
        return (BpmInstance) getSource();
    }
}
