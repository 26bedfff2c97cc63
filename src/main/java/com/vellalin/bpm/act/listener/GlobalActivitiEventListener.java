/*
 * Receives every Activiti engine event and routes it by type to Spring beans fetched from the
 * application context when the event occurs. Instance start and completion go to all
 * AbstractInstanceEventListener beans; activity, flow, timer, task and job events each go to a
 * single bean. Before a sequence flow is handled, an action model for the event's instance is
 * added to ActionContext if only another instance's model is there. Job success is held back until
 * the engine command closes.
 */
package com.vellalin.bpm.act.listener;

import com.vellalin.bpm.api.BpmBusDataService;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.listener.AbstractInstanceEventListener;
import com.vellalin.bpm.engine.listener.ActivityStartedListener;
import com.vellalin.bpm.engine.listener.AutomaticTaskListener;
import com.vellalin.bpm.engine.listener.JobExecutedListener;
import com.vellalin.bpm.engine.listener.SequenceFlowTakenListener;
import com.vellalin.bpm.engine.listener.UserTaskEventListener;

import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.interceptor.CommandContextCloseListener;
import org.springframework.context.ApplicationContext;

/**
 * 注册到引擎上的唯一全局监听器，按事件类型把事件交给各监听器 bean。
 * bean 在事件发生时才取，避免引擎与监听器之间的循环依赖。
 */
public class GlobalActivitiEventListener implements org.activiti.engine.delegate.event.ActivitiEventListener {
    private final ApplicationContext applicationContext;

    public GlobalActivitiEventListener(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onEvent(ActivitiEvent event) {
        // Event types not named below are ignored.
        switch (event.getType()) {
            case PROCESS_STARTED:
            case PROCESS_COMPLETED:
                // Every bean of this type gets the event; an exception from one skips the rest.
                applicationContext.getBeansOfType(AbstractInstanceEventListener.class).values().forEach(listener -> listener.handleEvent(event));
                break;
            case ACTIVITY_STARTED:
                applicationContext.getBean(ActivityStartedListener.class).handleEvent(event);
                break;
            case SEQUENCEFLOW_TAKEN:
                // Must run before the flow listener, so that listener finds an action model for
                // this instance.
                bindInstanceActionModel(event);
                applicationContext.getBean(SequenceFlowTakenListener.class).handleEvent(event);
                break;
            case TIMER_FIRED:
                applicationContext.getBean(AutomaticTaskListener.class).handleEvent(event);
                break;
            case JOB_EXECUTION_SUCCESS:
                // 引擎在作业的流程继续执行之前就发出该事件，上下文待命令结束后再清理
                Context.getCommandContext().addCloseListener(new JobEndListener(event));
                break;
            case TASK_CREATED:
            case TASK_COMPLETED:
            case ACTIVITY_CANCELLED:
                applicationContext.getBean(UserTaskEventListener.class).handleEvent(event);
                break;
            default:
                break;
        }
    }

    /**
     * 子流程结束后父流程继续流转时，上下文中没有父实例的动作模型，按父实例补一个
     */
    private void bindInstanceActionModel(ActivitiEvent event) {
        ActionModel current = ActionContext.getActionModel();
        // Nothing to do when no action is in progress, or when the context already holds a model
        // for the event's instance.
        if (current == null || ActionContext.getActionModel(event.getProcessInstanceId()) != null) {
            return;
        }
        // The instance is found by its engine instance id; its definition and business data then
        // build a model that keeps the current action's name.
        BpmInstance instance = applicationContext.getBean(BpmInstanceManager.class).getByActInstId(event.getProcessInstanceId());
        ActionModel actionModel = new ActionModel(current.getActionName(), instance,
                applicationContext.getBean(BpmProcessDefManager.class).getProcessDef(instance.getDefId()));
        actionModel.setBizDataMap(applicationContext.getBean(BpmBusDataService.class).getBizDataMap(instance.getId()));
        // The variable scope is the execution the flow was taken on, read from the current command
        // context, so this must run inside an engine command.
        actionModel.setVariableScope(Context.getCommandContext().getExecutionEntityManager().findById(event.getExecutionId()));
        ActionContext.setActionModel(actionModel.createActionCmd());
    }

    @Override
    public boolean isFailOnException() {
        // Exceptions from the handlers propagate to the engine, so the command that raised the
        // event fails too.
        return true;
    }

    /**
     * Calls the job listener once the command context has closed, whether it closed normally
     * (closed) or with an error (closeFailure).
     */
    private class JobEndListener implements CommandContextCloseListener {
        private final ActivitiEvent event;

        JobEndListener(ActivitiEvent event) {
            this.event = event;
        }

        @Override
        public void closing(CommandContext commandContext) {
        }

        @Override
        public void afterSessionsFlush(CommandContext commandContext) {
        }

        @Override
        public void closed(CommandContext commandContext) {
            applicationContext.getBean(JobExecutedListener.class).handleEvent(event);
        }

        @Override
        public void closeFailure(CommandContext commandContext) {
            applicationContext.getBean(JobExecutedListener.class).handleEvent(event);
        }
    }
}
