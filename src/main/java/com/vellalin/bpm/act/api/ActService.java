/*
 * Wraps Activiti's RuntimeService and ManagementService for process instances. It starts an
 * instance by engine definition id with a business key and variables, looks one up, deletes one
 * with a reason, reads and writes its variables, and runs a callback inside an engine command.
 */
package com.vellalin.bpm.act.api;

import com.vellalin.bpm.api.engine.callback.EngineCallback;

import java.util.Map;

import org.activiti.engine.ManagementService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程实例相关的 Activiti 调用
 */
@Service
public class ActService {
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private ManagementService managementService;

    /**
     * 启动流程实例，返回 Activiti 实例ID
     */
    public String startProcessInstance(String actDefId, String businessKey, Map<String, Object> variables) {
        return runtimeService.startProcessInstanceById(actDefId, businessKey, variables).getProcessInstanceId();
    }

    public ProcessInstance getProcessInstance(String actInstId) {
        // singleResult gives null when no running instance has this id.
        return runtimeService.createProcessInstanceQuery().processInstanceId(actInstId).singleResult();
    }

    public void endProcessInstance(String actInstId, String reason) {
        runtimeService.deleteProcessInstance(actInstId, reason);
    }

    /**
     * 在 Activiti 命令上下文中执行回调
     */
    public void runInCommandContext(EngineCallback callback) {
        // The callback runs inside executeCommand so that engine code it calls can reach the
        // current command context through Context; the command returns null because no result is
        // needed.
        managementService.executeCommand(commandContext -> {
            callback.execute();
            return null;
        });
    }

    public Map<String, Object> getVariables(String actInstId) {
        return runtimeService.getVariables(actInstId);
    }

    public void setVariables(String actInstId, Map<String, Object> variables) {
        runtimeService.setVariables(actInstId, variables);
    }
}
