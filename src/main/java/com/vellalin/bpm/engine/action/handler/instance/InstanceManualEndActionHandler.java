/*
 * Ends a running process instance by hand. execute first rebuilds the command's ActionModel from a
 * task id or, failing that, from an instance id. It then checks that the instance is still running
 * and asks BpmInstanceDataService to set its status to MANUAL_END. The same running check decides
 * whether the button is displayed, and the action is offered on user-task nodes or when no node
 * type is given.
 */
package com.vellalin.bpm.engine.action.handler.instance;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.enums.GlobalApiCodes;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.bpm.api.IActionType;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.InstanceStatus;
import com.vellalin.bpm.core.dto.HandleButtonDTO;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.service.BpmInstanceDataService;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.helper.BpmInstanceHelper;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程手工结束动作处理
 */
@Component
public class InstanceManualEndActionHandler extends AbstractInstanceActionHandler {


    @Autowired
    private BpmInstanceDataService bpmInstanceService;

    @Override
    public void execute(ActionCmd<ActionModel> actionCmd) {
        // The model is always rebuilt here from identifiers, replacing any model already on the
        // command, rather than reused through prepareActionModel.
        initActionModel(actionCmd);

        // 实例不在运行中则抛出异常
        Assert.isTrue(isInstanceRunning(actionCmd.getActionModel().getBpmInstance()), () -> new BusinessException(BpmStatusCode.INSTANCE_NOT_RUNNING));
        // Runs only after the running check passes; a non-running instance raises
        // INSTANCE_NOT_RUNNING and nothing is updated.
        bpmInstanceService.updateInstanceStatus(actionCmd, InstanceStatus.MANUAL_END);
    }
    @Override
    protected void doAction(ActionCmd<ActionModel> actionCmd) {

    }
    /**
     * Chooses the source by priority: a non-empty taskId wins even when instanceId is also set,
     * and the instance is then the task's own instance. With neither id, PARAMETER_INVALID is
     * thrown. Neither branch sets an opinion attachment.
     */
    private void initActionModel(ActionCmd<ActionModel> actionCmd) {
        // 按任务ID重新组装ActionModel 数据
        if (StrUtil.isNotEmpty(actionCmd.getTaskId())) {
            // 根据任务获取数据
            BpmTask bpmTask = bpmTaskManager.getById(actionCmd.getTaskId());
            // A missing task raises TASK_NOT_FOUND; the definition and the instance both come from
            // the task record, not from the command.
            Assert.notNull(bpmTask, () -> new BusinessMessage(BpmStatusCode.TASK_NOT_FOUND));
            BpmProcessDef bpmProcessDef = bpmProcessDefManager.getProcessDef(bpmTask.getDefId());
            BpmInstance bpmInstance = bpmInstanceManager.getById(bpmTask.getInstId());
            ActionModel actionModel = new TaskActionModel(actionCmd.getActionName(), bpmTask, bpmInstance, bpmProcessDef);
            actionModel.setOpinion(actionCmd.getOpinion());
            actionCmd.setActionModel(actionModel);
            return;
        }

        // 按实例ID重新组装ActionModel 数据
        if (StrUtil.isNotEmpty(actionCmd.getInstanceId())) {
            BpmInstance bpmInstance = bpmInstanceManager.getById(actionCmd.getInstanceId());
            // A missing instance raises INST_LOST.
            Assert.notNull(bpmInstance, () -> new BusinessMessage(BpmStatusCode.INST_LOST));
            BpmProcessDef bpmProcessDef = bpmProcessDefManager.getProcessDef(bpmInstance.getDefId());

            ActionModel actionModel = new ActionModel(actionCmd.getActionName(), bpmInstance, bpmProcessDef);
            actionModel.setOpinion(actionCmd.getOpinion());
            actionCmd.setActionModel(actionModel);

            return;
        }

        throw new BusinessMessage(GlobalApiCodes.PARAMETER_INVALID.formatDefaultMessage("需要参数taskId 或者 instanceId"));
    }

    @Override
    protected void doActionBefore(ActionCmd<ActionModel> actionCmd) {

    }

    @Override
    protected void doActionAfter(ActionCmd<ActionModel> actionCmd) {

    }

    @Override
    public Boolean isSupport(NodeType nodeType) {
        if (nodeType == null) {
            // Without a node type the action is allowed; otherwise only a type string equal to the
            // user-task type passes.
            return true;
        }
        return NodeType.USERTASK.getType().equals(nodeType.getType());
    }

    /**
     * 获取办理类型
     */
    public ActionType getManualEndType() {
        return ActionType.MANUALEND;
    }

    /**
     * 判断实例是否运行中
     */
    private boolean isInstanceRunning(BpmInstance bpmInstance) {
        return BpmInstanceHelper.isRunning(bpmInstance);
    }


    /**
     * 是否显示
     */
    @Override
    public Boolean isDisplay(HandleButtonDTO handleButtonDTO) {
        // The button is shown only while the instance in the DTO is running, the same test that
        // execute enforces.
        return isInstanceRunning(handleButtonDTO.getBpmInstance());
    }

    @Override
    public IActionType getActionType() {
        return this.getManualEndType();
    }
}
