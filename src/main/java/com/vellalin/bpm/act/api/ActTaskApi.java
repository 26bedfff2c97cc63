/*
 * Completes an engine task through Activiti's TaskService, handing over variables for the engine
 * to set as the task finishes.
 */
package com.vellalin.bpm.act.api;

import java.util.Map;

import org.activiti.engine.TaskService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 任务相关的 Activiti 调用
 */
@Service
public class ActTaskApi {
    @Autowired
    private TaskService taskService;

    public void completeTask(String taskId, Map<String, Object> variables) {
        taskService.complete(taskId, variables);
    }
}
