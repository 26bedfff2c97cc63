/*
 * Holds a process action command: the request parameters inherited from TaskActionParams, plus the
 * target task, instance and definition key, and the action model a handler builds. ActionContext
 * keeps these commands on a per-thread stack. The support service reads the per-node candidate
 * choice through getIdentitysByNodeKey.
 */
package com.vellalin.bpm.engine.action;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.bpm.api.TaskActionParams;
import com.vellalin.bpm.engine.action.model.ActionModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程动作命令
 */
public class ActionCmd<T extends ActionModel> extends TaskActionParams {
    private String taskId;
    private String instanceId;
    private String defKey;
    private T actionModel;
    private Boolean ignoreAuthentication;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getDefKey() {
        return defKey;
    }

    public void setDefKey(String defKey) {
        this.defKey = defKey;
    }

    public T getActionModel() {
        return actionModel;
    }

    public void setActionModel(T actionModel) {
        this.actionModel = actionModel;
    }

    public Boolean getIgnoreAuthentication() {
        return ignoreAuthentication;
    }

    public void setIgnoreAuthentication(Boolean ignoreAuthentication) {
        this.ignoreAuthentication = ignoreAuthentication;
    }

    /**
     * 扩展配置转为 Map，从不为空
     */
    public Map<String, Object> getExtendConfMap() {
        // A missing extendConf, or one that is not a JSON object (an array, for example), gives a
        // new empty mutable map, so callers can always put into the result.
        if (extendConf == null || !extendConf.isObject()) {
            return new HashMap<>();
        }
        return JsonUtils.parseObject(extendConf, HashMap.class);
    }

    public List<SysIdentity> getIdentitysByNodeKey(String nodeKey) {
        // Null, not an empty list, when no identity map was submitted or the node has no entry.
        return identityMap == null ? null : identityMap.get(nodeKey);
    }
}
