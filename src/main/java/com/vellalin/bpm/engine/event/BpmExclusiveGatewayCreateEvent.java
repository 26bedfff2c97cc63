/*
 * Spring application event for exclusive gateway creation. It carries the gateway node id as its
 * source, and getGatewayNodeId returns that id as a String.
 */
package com.vellalin.bpm.engine.event;

import org.springframework.context.ApplicationEvent;

/**
 * 排他网关创建事件
 */
public class BpmExclusiveGatewayCreateEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public BpmExclusiveGatewayCreateEvent(String nodeId) {
        super(nodeId);
    }

    public String getGatewayNodeId() {
        return (String)getSource();
    }
}
