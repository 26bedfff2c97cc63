package com.vellalin.bpm.engine.action.handler.task;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.enums.IdentityType;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.bpm.act.api.ActTaskApi;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.manager.BpmTaskManager;
import com.vellalin.bpm.core.manager.BpmTaskOpinionManager;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.handler.AbsActionHandler;
import com.vellalin.bpm.engine.action.handler.constant.ActionConstants;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeProperties;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import java.util.Collections;

import org.activiti.engine.TaskService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 任务动作基本类
 */
public abstract class AbstractTaskActionHandler extends AbsActionHandler<TaskActionModel> {

    @Autowired
    protected ActTaskApi actTaskApi;

    @Autowired
    protected BpmTaskManager taskManager;

    @Autowired
    protected BpmTaskOpinionManager taskOpinionManager;

    @Autowired
    protected TaskService taskService;

    /**
     * Built from getClass(), so log lines carry the concrete subclass name rather than this
     * abstract class.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 完成任务
     * @param actionCmd
     */
    @Override
    public void doAction(ActionCmd<TaskActionModel> actionCmd) {
        BpmTask bpmTask = actionCmd.getActionModel().getBpmTask();

        // A non-empty back node means the task returns to an earlier node; the destination and
        // assignee are set on the model first so they are in place when the task is completed
        // below.
        if ( StrUtil.isNotEmpty(bpmTask.getBackNode()) ) {
            handleBackNode(actionCmd);
        }
        String taskId = bpmTask.getActTaskId();
        // 执行
        actTaskApi.completeTask(taskId, actionCmd.getPresetVariable());
    }

    @Override
    protected TaskActionModel prepareActionModel(ActionCmd<TaskActionModel> cmd) {
        // Reuses a model already on the command, but only if it carries a task; a model without a
        // task is rebuilt from the command's task id.
        if (cmd.getActionModel() != null && cmd.getActionModel().getBpmTask() != null) {
            return cmd.getActionModel();
        }
        BpmTask task = taskManager.getById(cmd.getTaskId());

        if (task == null) {
            throw new BusinessException(BpmStatusCode.TASK_NOT_FOUND);
        }

        BpmProcessDef def = this.bpmProcessDefManager.getProcessDef(task.getDefId());

        BpmInstance instance = bpmInstanceManager.getById(task.getInstId());

        if (instance == null) {
            // Passes INST_LOST, formatted with the task title, to BusinessException.te.
            BusinessException.te(BpmStatusCode.INST_LOST.formatDefaultMessage(task.getTitle()));
        }

        // The model is built here and then filled with identities, opinion and attachment; the
        // attachment is the FILES extend value as a string, or an empty string when the key is
        // absent or blank, so a value of "  " gives "".
        TaskActionModel taskActionModel = new TaskActionModel(cmd.getActionName(), task, instance, def);
        // Identities are taken only for this task's node key; with no identity map the list is
        // left as the constructor set it.
        if (cmd.getIdentityMap() != null) {
            taskActionModel.setTaskIdentityList(cmd.getIdentitysByNodeKey(task.getNodeKey()));
        }
        // 设置审批意见
        taskActionModel.setOpinion(cmd.getOpinion());
        // 设置意见附件
        taskActionModel.setOpinionAttachment(
                cmd.getExtendConfMap().containsKey(ActionConstants.FILES) && StrUtil.isNotBlank(cmd.getExtendConfMap().get(ActionConstants.FILES).toString())
                        ? cmd.getExtendConfMap().get(ActionConstants.FILES).toString()
                        : ""
        );

        // Storing the model on the command is what lets the early return at the top of this method
        // reuse it on later calls.
        cmd.setActionModel(taskActionModel);

        return taskActionModel;
    }

    @Override
    public Boolean isSupport(NodeType nodeType) {
        // Only user-task nodes are supported; every other node type returns false.
        return nodeType == NodeType.USERTASK;
    }



    /**
     * 处理时执行的方法
     *
     * @param actionCmd 动作命令
     */
    protected void executeDoActionPlugin(ActionCmd<TaskActionModel> actionCmd) {}

    /**
     * Runs the subclass's doActionAfter first, then writes the instance only if it was flagged as
     * changed, and clears the flag so a later pass does not write it again.
     */
    @Override
    protected void toDoActionAfter(ActionCmd<TaskActionModel> actionCmd) {
        doActionAfter(actionCmd);
        BpmInstance instance = actionCmd.getActionModel().getBpmInstance();
        // 流程实例更新自动
        if (instance.hasUpdate()) {
            bpmInstanceManager.update(instance);
            instance.setHasUpdate(false);
        }
    }

    /**
     * 处理驳回节点的逻辑
     *
     * @param actionCmd 动作命令
     */
    private void handleBackNode(ActionCmd<TaskActionModel> actionCmd) {
        TaskActionModel model =  actionCmd.getActionModel();
        BpmTask bpmTask = model.getBpmTask();
        // The flow is routed to exactly one destination, the back node.
        model.setDestination(Collections.singletonList(bpmTask.getBackNode()));

        if (logger.isDebugEnabled()) {
            logger.debug("驳回后返回原节点:{}", bpmTask.getBackNode());
        }
        BpmNodeProperties nodeProperties = model.getNodeDef().getComputedBpmProperties();

        // A backUserModel entry in the command's extend config overrides the mode configured on
        // the node.
        String backUserModel = (String)actionCmd.getExtendConfMap().getOrDefault("backUserModel", nodeProperties.getBackUserModel());
        // In history mode the last opinion recorded on the back node in this instance supplies its
        // approver as the single user identity; with no such opinion the identity list from
        // prepareActionModel stays.
        if ("history".equals(backUserModel)) {
            BpmTaskOpinion opinion = taskOpinionManager.getLastHistory(model.getBpmInstance().getId(), bpmTask.getBackNode());
            if (opinion != null) {
                model.setTaskIdentityList(CollUtil.toList(new SysIdentity(opinion.getApprover(), opinion.getApproverName(), IdentityType.USER.getKey())));
            }

        }
    }
}
