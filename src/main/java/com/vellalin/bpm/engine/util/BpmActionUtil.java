/*
 * Helpers that read the state of a running action: the variable map that scripts and title rules
 * see, the instance title built from it, and the current node's key and name. The variable map
 * merges process variables with the action model's own variables, and the model's variables win on
 * equal keys.
 */
package com.vellalin.bpm.engine.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Pair;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import java.util.HashMap;
import java.util.Map;

import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;

/**
 * 流程动作工具
 */
public class BpmActionUtil {
    private BpmActionUtil() {
    }

    /**
     * 按流程定义的标题规则生成实例标题，规则中的 {变量路径} 取自模型变量；无规则时为流程定义名称
     */
    public static String genInstanceTitle(ActionModel actionModel) {
        String subjectRule = actionModel.getBpmProcessDef().getSubjectRule();
        if (StrUtil.isEmpty(subjectRule)) {
            return actionModel.getBpmProcessDef().getBpmDefinition().getName();
        }
        Map<String, Object> vars = getModelVariableMap(actionModel);
        // Each {path} is trimmed and resolved as a bean path against the map, and a missing or
        // null value becomes empty text. For example, rule "Req {x}" with x=7 gives "Req 7", and
        // "{}" is not matched so it stays.
        return ReUtil.replaceAll(subjectRule, "\\{([^{}]+)}", matcher -> StrUtil.nullToEmpty(StrUtil.toStringOrNull(BeanUtil.getProperty(vars, matcher.group(1).trim()))));
    }

    /**
     * 模型变量：流程变量 + 模型变量（业务数据、实例、任务、当前用户等），每次返回新的 Map
     */
    public static Map<String, Object> getModelVariableMap(ActionModel actionModel) {
        Map<String, Object> vars = new HashMap<>();
        VariableScope variableScope = actionModel.getVariableScope();
        if (variableScope != null) {
            // Process variables go in first so that model variables with the same key override
            // them.
            vars.putAll(variableScope.getVariables());
        }
        vars.putAll(actionModel.getModelVariableMap());
        return vars;
    }

    /**
     * 当前动作上下文的模型变量
     */
    public static Map<String, Object> getCurrentModelVariableMap() {
        // Relies on an action model being bound to the current context.
        return getModelVariableMap(ActionContext.getActionModel());
    }

    /**
     * 当前节点的 key 与名称；执行没有当前节点时（结束、按实例终止）为定义的结束节点，都取不到时为 null
     */
    public static Pair<String, String> getActivitiId(ActionModel actionModel) {
        // A task action reports its task's node, even if the execution points elsewhere.
        if (actionModel instanceof TaskActionModel && ((TaskActionModel) actionModel).getBpmTask() != null) {
            return new Pair<>(((TaskActionModel) actionModel).getBpmTask().getNodeKey(), ((TaskActionModel) actionModel).getBpmTask().getName());
        }
        ExecutionEntity execution = actionModel.getExecutionEntity();
        // When there is no execution or no current element, the result falls back to the
        // definition's first end node in list order.
        FlowElement flowElement = execution == null ? null : execution.getCurrentFlowElement();
        if (flowElement != null) {
            return new Pair<>(flowElement.getId(), flowElement.getName());
        }
        BpmNodeDef endNode = CollUtil.findOne(actionModel.getBpmProcessDef().getBpmNodeDefList(), o -> NodeType.END.equals(o.getType()));
        return endNode == null ? null : new Pair<>(endNode.getNodeKey(), endNode.getName());
    }
}
