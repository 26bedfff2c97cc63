package com.vellalin.bpm.act.listener;

import com.vellalin.bpm.engine.listener.AbstractInstanceEventListener;
import com.vellalin.bpm.engine.listener.ActivityStartedListener;
import com.vellalin.bpm.engine.listener.AutomaticTaskListener;
import com.vellalin.bpm.engine.listener.JobExecutedListener;
import com.vellalin.bpm.engine.listener.SequenceFlowTakenListener;
import com.vellalin.bpm.engine.listener.UserTaskEventListener;

import org.activiti.engine.delegate.event.ActivitiEvent;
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
        switch (event.getType()) {
            case PROCESS_STARTED:
            case PROCESS_COMPLETED:
                applicationContext.getBeansOfType(AbstractInstanceEventListener.class).values().forEach(listener -> listener.handleEvent(event));
                break;
            case ACTIVITY_STARTED:
                applicationContext.getBean(ActivityStartedListener.class).handleEvent(event);
                break;
            case SEQUENCEFLOW_TAKEN:
                applicationContext.getBean(SequenceFlowTakenListener.class).handleEvent(event);
                break;
            case TIMER_FIRED:
                applicationContext.getBean(AutomaticTaskListener.class).handleEvent(event);
                break;
            case JOB_EXECUTION_SUCCESS:
                applicationContext.getBean(JobExecutedListener.class).handleEvent(event);
                break;
            case TASK_CREATED:
            case TASK_COMPLETED:
                applicationContext.getBean(UserTaskEventListener.class).handleEvent(event);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isFailOnException() {
        return true;
    }
}
