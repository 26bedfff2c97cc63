/*
 * Saves a process instance as a draft. prepareActionModel either reuses the command's model,
 * reloads an existing unstarted instance, or generates a new instance from a definition found by
 * key or id. doAction marks the instance DRAFT, and doActionAfter writes it through
 * persistInstance, which creates or updates the row. It extends AbsActionHandler directly, so the
 * instance-only preparation of AbstractInstanceActionHandler is not used, and subclasses change
 * persistence through getDraftType.
 */
package com.vellalin.bpm.engine.action.handler.instance;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.bpm.api.IActionType;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.InstanceStatus;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.handler.AbsActionHandler;
import com.vellalin.bpm.engine.action.handler.constant.ActionConstants;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.util.BpmActionUtil;

import org.springframework.stereotype.Component;

@Component
public class InstanceSaveActionHandler extends AbsActionHandler<ActionModel> {
    @Override
    protected void doAction(ActionCmd<ActionModel> actionCmd) {
        BpmInstance bpmInstance = actionCmd.getActionModel().getBpmInstance();
        bpmInstance.setStatus(InstanceStatus.DRAFT.getKey());

    }

    @Override
    protected void doActionBefore(ActionCmd<ActionModel> actionCmd) {
        // do nothing
    }

    @Override
    protected void doActionAfter(ActionCmd<ActionModel> actionCmd) {
        persistInstance(actionCmd);
    }

    protected void persistInstance(ActionCmd<ActionModel> cmd) {
        BpmInstance instance = cmd.getActionModel().getBpmInstance();
        // The mobile-support flag is copied from the definition on every save, so the instance
        // always carries the definition's current setting.
        instance.setSupportMobile(cmd.getActionModel().getBpmProcessDef().getBpmDefinition().getSupportMobile());
        // An instance for which hasCreated is true is updated; otherwise it is created, and only
        // on that path may a title be generated.
        if (instance.hasCreated()) {
            bpmInstanceManager.update(instance);
        } else {
            // The title is generated only when getDraftType returns DRAFT.
            // InstanceStartActionHandler returns START, so new instances created through it get no
            // generated title here.
            if (ActionType.DRAFT.equals(getDraftType())) {
                instance.setTitle(BpmActionUtil.genInstanceTitle(cmd.getActionModel()));
            }
            bpmInstanceManager.create(instance);
        }


    }

    public ActionType getDraftType() {
        return ActionType.DRAFT;
    }

    @Override
    public Boolean isSupport(NodeType nodeType) {
        // Identity comparison with START: only the start node is supported, and a null node type
        // is not.
        return nodeType == NodeType.START;
    }

    @Override
    protected ActionModel prepareActionModel(ActionCmd<ActionModel> actionCmd) {
        if (actionCmd.getActionModel() != null && actionCmd.getActionModel().getBpmInstance() != null) {
            return actionCmd.getActionModel();
        }
        BpmProcessDef bpmProcessDef = null;
        BpmInstance bpmInstance = null;
        // An existing instance is accepted only when it is found and has an empty actInstId; one
        // that already has an actInstId raises INST_DRAFT_REPETITION.
        if (StrUtil.isNotEmpty(actionCmd.getInstanceId())) {
            bpmInstance = bpmInstanceManager.getById(actionCmd.getInstanceId());
            Assert.notNull(bpmInstance, () -> new BusinessException(BpmStatusCode.INSTANCE_NOT_EXISTS));
            Assert.isFalse(StrUtil.isNotEmpty(bpmInstance.getActInstId()), () -> new BusinessException(BpmStatusCode.INST_DRAFT_REPETITION));
            //有实例ID则查实例
            bpmProcessDef = bpmProcessDefManager.getProcessDef(bpmInstance.getDefId());
        } else {
            //没有实例ID，有流程定义key则查询最新的流程定义
            if (StrUtil.isNotEmpty(actionCmd.getDefKey())) {
                // defKey takes priority over defId. With defKey set, defId is ignored, so an
                // unknown key leaves the definition null and ends in DEF_LOST even when a valid
                // defId was also passed.
                BpmDefinition bpmDefinition = bpmDefinitionManager.getByKey(actionCmd.getDefKey());
                if (bpmDefinition != null) {
                    bpmProcessDef = bpmProcessDefManager.getProcessDef(bpmDefinition.getId());
                    // The command's defId is overwritten with the id of the definition found by
                    // key, so the command carries the resolved id.
                    actionCmd.setDefId(bpmDefinition.getId());
                }
            } else if (StrUtil.isNotEmpty(actionCmd.getDefId())) {
                //有流程定义ID则查询历史的流程定义
                bpmProcessDef = bpmProcessDefManager.getProcessDef(actionCmd.getDefId());
            }

            // Any path that leaves the definition null raises DEF_LOST, including the case where
            // neither defKey nor defId is set.
            Assert.notNull(bpmProcessDef, () -> new BusinessException(BpmStatusCode.DEF_LOST));
            // 生成一条新的流程实例
            bpmInstance = bpmInstanceManager.genInstanceByDefinition(bpmProcessDef.getBpmDefinition());
        }

        ActionModel actionModel = new ActionModel(actionCmd.getActionName(), bpmInstance, bpmProcessDef);
        actionModel.setOpinion(actionCmd.getOpinion());
        // The attachment rule is the same as for instance actions: the FILES string when present,
        // not null and not blank, otherwise empty.
        actionModel.setOpinionAttachment(actionCmd.getExtendConfMap().get(ActionConstants.FILES) != null && StrUtil.isNotBlank(actionCmd.getExtendConfMap().get(ActionConstants.FILES).toString()) ? actionCmd.getExtendConfMap().get(ActionConstants.FILES).toString() : "");
        actionCmd.setActionModel(actionModel);
        return actionModel;
    }

    @Override
    public IActionType getActionType() {
        return this.getDraftType();
    }
}
