/*
 * Builds the ActionModel for actions that work on an existing process instance. prepareActionModel
 * reuses a model already attached to the command; otherwise it loads the instance by the command's
 * instance id, loads its process definition by the instance's definition id, and stores the new
 * model back on the command.
 */
package com.vellalin.bpm.engine.action.handler.instance;

import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.handler.AbsActionHandler;
import com.vellalin.bpm.engine.action.handler.constant.ActionConstants;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;

public abstract  class  AbstractInstanceActionHandler extends AbsActionHandler<ActionModel> {

    @Override
    protected ActionModel prepareActionModel(ActionCmd<ActionModel> actionCmd) {
        // A model counts as ready only when it also carries an instance; a model without one is
        // rebuilt from the instance id.
        if(actionCmd.getActionModel() != null && actionCmd.getActionModel().getBpmInstance() != null){
            return actionCmd.getActionModel();
        }

        BpmInstance bpmInstance = bpmInstanceManager.getById(actionCmd.getInstanceId());
        if(bpmInstance == null){
            // A lookup that returns null is reported with INST_LOST, formatted with the requested
            // instance id.
            BusinessException.te(BpmStatusCode.INST_LOST.formatDefaultMessage(actionCmd.getInstanceId()));
        }
        BpmProcessDef bpmProcessDef = bpmProcessDefManager.getProcessDef(bpmInstance.getDefId());
        ActionModel actionModel = new ActionModel(actionCmd.getActionName(),bpmInstance,bpmProcessDef);
        actionModel.setOpinion(actionCmd.getOpinion());
        // The attachment is the FILES entry as a string when it is present, not null and not blank.
        // Otherwise it is an empty string.
        actionModel.setOpinionAttachment(actionCmd.getExtendConfMap().get(ActionConstants.FILES) != null && StrUtil.isNotBlank(actionCmd.getExtendConfMap().get(ActionConstants.FILES).toString()) ? actionCmd.getExtendConfMap().get(ActionConstants.FILES).toString() : "");
        // Storing the model on the command lets a second call return it through the first check
        // instead of querying again.
        actionCmd.setActionModel(actionModel);
        return actionModel;
    }
}
