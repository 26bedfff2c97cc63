/*
 * Extends the action model with the task being acted on, its node definition, skip type and
 * reason, and task identities. Because getModelVariableMap checks for this subtype, these models
 * also expose bpmTask and isTask to scripts.
 */
package com.vellalin.bpm.engine.action.model;

import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.bpm.api.enums.TaskSkipType;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;

import java.util.List;

/**
 * Action model for a task
 */
public class TaskActionModel extends ActionModel {
    private BpmTask bpmTask;
    private TaskSkipType skipType;
    private String custSkipReason;

    /**
     * Node definition of the task
     */
    private BpmNodeDef nodeDef;

    private List<SysIdentity> taskIdentityList;


    public TaskActionModel(String actionName, BpmTask bpmTask, BpmInstance bpmInstance, BpmProcessDef bpmProcessDef) {
        super(actionName, bpmInstance, bpmProcessDef);
        this.setBpmTask(bpmTask);
        // The node definition is looked up by the task's node key only when a task is given; a
        // null task leaves nodeDef null, and a non-null task needs a non-null process definition.
        if(bpmTask != null){
            this.nodeDef =  bpmProcessDef.getBpmNodeDef(bpmTask.getNodeKey());
        }
    }

    public BpmTask getBpmTask() {
        return bpmTask;
    }

    public void setBpmTask(BpmTask bpmTask) {
        this.bpmTask = bpmTask;
    }

    public TaskSkipType getSkipType() {
        return skipType;
    }

    public void setSkipType(TaskSkipType skipType) {
        this.skipType = skipType;
    }

    public String getCustSkipReason() {
        return custSkipReason;
    }

    public void setCustSkipReason(String custSkipReason) {
        this.custSkipReason = custSkipReason;
    }

    public BpmNodeDef getNodeDef() {
        return nodeDef;
    }

    /**
     * Can replace the node derived in the constructor; setBpmTask does not recompute it.
     */
    public void setNodeDef(BpmNodeDef nodeDef) {
        this.nodeDef = nodeDef;
    }

    public List<SysIdentity> getTaskIdentityList() {
        return taskIdentityList;
    }

    public void setTaskIdentityList(List<SysIdentity> taskIdentityList) {
        this.taskIdentityList = taskIdentityList;
    }
}
