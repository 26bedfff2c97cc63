/*
 * Reacts to Activiti activity-start events, and the two checks on one event are independent. When
 * a call activity starts, it pushes a CREATE task-stack entry for that node onto the action model
 * already bound to the current thread. When an exclusive or inclusive gateway starts, it publishes
 * a Spring event carrying the gateway's activity id.
 */
package com.vellalin.bpm.engine.listener;

import cn.hutool.extra.spring.SpringUtil;

import com.vellalin.bpm.act.listener.ActivitiEventListener;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.manager.BpmTaskStackManager;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.event.BpmExclusiveGatewayCreateEvent;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import java.util.Objects;

import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.impl.ActivitiActivityEventImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 节点进入事件（子流程调用、网关）
 */
@Component
public class ActivityStartedListener implements ActivitiEventListener {
	
	@Autowired
	BpmTaskStackManager taskStackManager;

	@Override
	public void handleEvent(ActivitiEvent event) {
		// Other event kinds are ignored, because only the activity event carries the activity
		// type, id and name read below.
		if (!(event instanceof ActivitiActivityEventImpl)) {
			return;
		}
		ActivitiActivityEventImpl activitEvent = (ActivitiActivityEventImpl) event;
		if (activitEvent.getActivityType().equals(NodeType.CALLACTIVITY.getType())) {
			createCallActivityStack(activitEvent);
		}
		// Inclusive gateways publish the same exclusive-gateway event, so listeners of that event
		// see both gateway kinds.
		if (activitEvent.getActivityType().equals(NodeType.EXCLUSIVEGATEWAY.getType()) || activitEvent.getActivityType().equals(NodeType.INCLUSIVEGATEWAY.getType())) {
			SpringUtil.publishEvent(new BpmExclusiveGatewayCreateEvent(activitEvent.getActivityId()));
		}
		
	}

	/**
	 * 创建子流程堆栈
	 * @param activitEvent
	 */
	private void createCallActivityStack(ActivitiActivityEventImpl activitEvent) {
		// An action model must already be set on the thread through ActionContext; otherwise this
		// throws NullPointerException with the given message.
		ActionModel actionModel = Objects.requireNonNull(ActionContext.getActionModel(),"从上下文中未获取到ActionModel");
		actionModel.setIsGotoOutSubprocess(true);
		//父流程的节点Key 为切出节点
		actionModel.bindResource("superTaskDefKey", activitEvent.getActivityId());
		//组装子流程调用节点对应的任务
		BpmTask task = new BpmTask();
		// The call activity has no user task of its own, so the stack entry uses the execution id
		// as task id and the activity id as node key.
		task.setId(activitEvent.getExecutionId());
		task.setName(activitEvent.getActivityName());
		task.setNodeKey(activitEvent.getActivityId());
		task.setInstId(actionModel.getBpmInstance().getId());
		actionModel.setActionName(ActionType.CREATE.getKey());
		// The entry is added to the action model's own task stack, and the model's action name is
		// made to match its CREATE type.
		taskStackManager.createStackByTask(task, actionModel.getTaskStack(), ActionType.CREATE.getKey());
		
		
	}

}
