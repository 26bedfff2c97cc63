/*
 * Spring application event raised for a process definition update; the updated BpmDefinition
 * travels as the event source.
 */
package com.vellalin.bpm.engine.event;

import com.vellalin.bpm.core.entity.BpmDefinition;

import org.springframework.context.ApplicationEvent;

/**
 *  流程定义更新
 */
public class BpmDefinitionUpdateEvent extends ApplicationEvent{

	private static final long serialVersionUID = 550560932524738231L;

	public BpmDefinitionUpdateEvent(BpmDefinition source) {
		super(source);
	}
	
	
}
