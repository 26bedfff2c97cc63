/*
 * Evaluates a Groovy gateway condition against the current action's variables and returns its
 * result as a boolean. The Activiti variable scope is put into the variable map under
 * ActionModel.VAR_VARIABLE_SCOPE before the script engine runs, so scripts can reach it. If the
 * root cause of a failure is an ApiException, that exception is rethrown unchanged. Any other
 * failure is wrapped in a GATEWAY_ERROR BusinessException whose message lists the current flow
 * element's id and name, the script, the variables and the original error.
 */
package com.vellalin.bpm.engine.activiti.gateway;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.vellalin.base.common.exceptions.ApiException;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.bpm.api.engine.gateway.GatewayConditionGoovyEvaluate;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.util.BpmActionUtil;
import com.vellalin.groovy.script.api.IGroovyScriptEngine;

import java.util.Map;

import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 条件脚本解析
 */
@Component("gatewayConditionGoovyEvaluate")
public class GatewayConditionGoovyEvaluateImpl implements GatewayConditionGoovyEvaluate {
    @Autowired
    private IGroovyScriptEngine groovyScriptEngine;

    @Override
    public boolean evaluate(String script, Object variableScope) {
        // variableScope must be an ExecutionEntityImpl. The cast runs before the try block, so a
        // scope of another type fails with a plain ClassCastException instead of the wrapped
        // gateway error.
        ExecutionEntityImpl executionEntityImpl = (ExecutionEntityImpl) variableScope;
        Map<String, Object> vars = BpmActionUtil.getCurrentModelVariableMap();

        vars.put(ActionModel.VAR_VARIABLE_SCOPE, variableScope);
        try {
            // The script must yield a Boolean. A null or non-Boolean result fails during the cast
            // or unboxing inside the try, so it is reported as a gateway error.
            return (boolean) groovyScriptEngine.evaluate(script, vars);
        } catch (Exception e) {
            Throwable rootException = ExceptionUtil.getRootCause(e);
            if (rootException instanceof ApiException) {
                throw (ApiException) rootException;
            } else {
                FlowElement currentFlowElement = executionEntityImpl.getCurrentFlowElement();

                StringBuilder message = new StringBuilder("条件脚本解析异常！请联系管理员。");
                message.append("\n节点：").append(currentFlowElement.getId()).append("——").append(currentFlowElement.getName());
                message.append("\n脚本：").append(script);
                message.append("\n流程变量：").append(vars);
                message.append("\n异常：").append(e.getMessage());
                throw new BusinessException(BpmStatusCode.GATEWAY_ERROR.formatDefaultMessage(message.toString()), e);
            }
        }
    }
}
