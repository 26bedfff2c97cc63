/*
 * Handles timer entity events by acting as a fixed automatic-task user and storing a prepared
 * action command in ActionContext for the current thread. An event with no process instance id is
 * treated as a timer start. The definition is found by its Activiti id, a new running instance is
 * generated, and a START command that skips authentication is stored. Otherwise the existing
 * instance is loaded, and a TASKCANCELLED task action is stored with that instance's business data
 * and a fixed opinion. The listener only builds and stores the command; it does not run it here.
 */
package com.vellalin.bpm.engine.listener;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.org.SimpleUser;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.bpm.act.listener.ActivitiEventListener;
import com.vellalin.bpm.api.BpmBusDataService;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.InstanceStatus;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;

import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.impl.ActivitiEntityEventImpl;
import org.activiti.engine.impl.jobexecutor.TimerStartEventJobHandler;
import org.activiti.engine.impl.persistence.entity.TimerJobEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 定时任务
 */
@Component
public class AutomaticTaskListener implements ActivitiEventListener {
	@Autowired
	private BpmInstanceManager bpmInstanceManager;
	@Autowired
	private BpmDefinitionManager bpmDefinitionManager;
	@Autowired
	private BpmProcessDefManager bpmProcessDefManager;

	@Autowired
	private BpmBusDataService bizDataManager;

	@Override
	public void handleEvent(ActivitiEvent event) {
		// The cast is unconditional, so only entity events are expected here.
		ActivitiEntityEventImpl activitEvent = (ActivitiEntityEventImpl) event;
		// The thread's earlier action context is cleared first, so a model left from a previous
		// action on this thread is not picked up.
		ActionContext.cleanTread();
		// 设置当前上下文用户
		UserContextUtils.getUserContext().setUser(new SimpleUser().withUserId("0").withUsername("0").withFullName("自动任务"));

		// An empty process instance id means no instance exists yet, so the event starts a new
		// one.
		if (StrUtil.isEmpty(activitEvent.getProcessInstanceId())) {
			startProcessInstance(activitEvent);
			return;
		}

		// 取实例
		BpmInstance instance = bpmInstanceManager.getByActInstId(activitEvent.getProcessInstanceId());

		// A missing instance throws IllegalArgumentException, with the Activiti id filled into the
		// {} placeholder.
		Assert.notNull(instance, "TIMER_FIRED Event 流程实例丢失! Activiti ProcessInstanceId {}", activitEvent.getProcessInstanceId());
		// No task is attached, and the process definition is resolved from the instance's own
		// definition id.
		TaskActionModel taskActionModel = new TaskActionModel(ActionType.TASKCANCELLED.getKey(), null, instance, bpmProcessDefManager.getProcessDef(instance.getDefId()));

		taskActionModel.setBizDataMap(bizDataManager.getBizDataMap(instance.getId()));
		taskActionModel.setOpinion("任务进入定时事件");
		ActionContext.setActionModel(taskActionModel.createActionCmd());
	}

	private void startProcessInstance(ActivitiEntityEventImpl activitEvent) {

		Object entity = activitEvent.getEntity();
		String option = null;
		// If the entity is not a timer job, option stays null and the start still goes ahead.
		if (entity instanceof TimerJobEntity) {
			TimerJobEntity timer = (TimerJobEntity) entity;
			// Only timer-start jobs are accepted; any other handler type throws BusinessException
			// naming that type.
			if (!TimerStartEventJobHandler.TYPE.equals(timer.getJobHandlerType())) {
				throw new BusinessException(BpmStatusCode.UNSUPPROT_JOB_HANDLER_TYPE.formatDefaultMessage(timer.getJobHandlerType()));
			}
			option = "定时启动";
		}

		BpmDefinition bpmDefinition = bpmDefinitionManager.getDefinitionByActDefId(activitEvent.getProcessDefinitionId());
		// The first {} gets the option text (possibly null) and the second gets the Activiti
		// definition id.
		Assert.notNull(bpmDefinition, "{}  流程定义实例丢失! Activiti processDefinitionId {}", option, activitEvent.getProcessDefinitionId());

		// 生成流程实例
		BpmInstance instance = bpmInstanceManager.genInstanceByDefinition(bpmDefinition);
		// The generated instance is marked RUNNING before the START model is built from it.
		instance.setStatus(InstanceStatus.RUNNING.getKey());
		ActionModel actionModel = new ActionModel(ActionType.START.getKey(), instance, bpmProcessDefManager.getProcessDef(instance.getDefId()));
		// The command skips authentication because the current user is the placeholder set in
		// handleEvent.
		ActionCmd<ActionModel> actionCmd = actionModel.createActionCmd();
		// 跳过权限检查
		actionCmd.setIgnoreAuthentication(Boolean.TRUE);
		// 设置Action上下文件控制
		ActionContext.setActionModel(actionCmd);

	}
}
