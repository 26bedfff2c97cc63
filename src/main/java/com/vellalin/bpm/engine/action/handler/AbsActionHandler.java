/*
 * Provides the base template for every process action. execute prepares the model, saves the
 * ActionContext depth and pushes the command. It then runs doActionBefore, doAction and the after
 * hook in one transaction and unwraps business exceptions that the engine wrapped. It always pops
 * back to the saved depth. prepareActionDatas fills the model with submitted or stored business
 * data, the preset destination and URL form handling, while subclasses supply the model and the
 * three steps.
 */
package com.vellalin.bpm.engine.action.handler;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.exceptions.BusinessException;

import com.vellalin.biz.api.persistence.IBizData;
import com.vellalin.biz.api.persistence.IBizDataService;
import com.vellalin.bpm.api.BpmBusDataService;
import com.vellalin.bpm.api.enums.FormType;
import com.vellalin.bpm.core.entity.BpmBizRelation;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.manager.BpmBizRelationManager;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.manager.BpmTaskManager;
import com.vellalin.bpm.core.service.impl.BpmTaskServiceImpl;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.form.BpmUrlFormHandler;
import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;

import java.util.Collections;
import java.util.List;

import org.activiti.engine.ActivitiException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Transactional;

/**
 * 动作处理器基类：准备数据，压入动作上下文，执行前、执行、执行后，最后出栈（失败时也出栈）
 */
public abstract class AbsActionHandler<T extends ActionModel> implements ActionButton {
    @Autowired
    protected BpmProcessDefManager bpmProcessDefManager;
    @Autowired
    protected BpmInstanceManager bpmInstanceManager;
    @Autowired
    protected BpmTaskManager bpmTaskManager;
    @Autowired
    protected BpmDefinitionManager bpmDefinitionManager;
    @Autowired
    private BpmUrlFormHandler bpmUrlFormHandler;
    /**
     * Lazy injection: these services are resolved on first call, not when the handler is built.
     */
    @Lazy
    @Autowired
    private BpmBusDataService bpmBusDataService;
    @Lazy
    @Autowired
    private BpmTaskServiceImpl bpmTaskService;
    @Autowired
    private IBizDataService bizDataService;
    @Autowired
    private BpmBizRelationManager bpmBizRelationManager;

    /**
     * Checked exceptions roll the transaction back too, not only unchecked ones.
     */
    @Transactional(rollbackFor = Exception.class)
    public void execute(ActionCmd<T> actionCmd) {
        prepareActionDatas(actionCmd);
        // The depth is read after prepareActionDatas, which pops its own temporary entry, and
        // before this command is pushed, so popTo removes exactly this command and anything pushed
        // above it.
        int depth = ActionContext.size();
        ActionContext.setActionModel(actionCmd);
        try {
            doActionBefore(actionCmd);
            doAction(actionCmd);
            toDoActionAfter(actionCmd);
        } catch (ActivitiException e) {
            // 引擎包装了监听器、表达式中抛出的业务异常，原样抛出业务异常
            Throwable businessException = ExceptionUtil.getCausedBy(e, BusinessException.class);
            // Only a BusinessException found in the cause chain is rethrown in place of the
            // wrapper; any other ActivitiException propagates unchanged.
            throw businessException == null ? e : (BusinessException) businessException;
        } finally {
            // Popping to the saved depth, instead of popping one entry, clears every entry pushed
            // since, on success and failure alike.
            ActionContext.popTo(depth);
        }
    }

    /**
     * 准备动作数据：动作模型、业务数据、预置走向、URL表单处理器
     */
    protected void prepareActionDatas(ActionCmd<T> actionCmd) {
        T actionModel = prepareActionModel(actionCmd);
        // Submitted data is merged into the model and saved at once. Without submitted data, a
        // model that has no data yet but has an instance loads that instance's stored data. A
        // model with neither keeps its map as it is.
        if (actionCmd.getData() != null) {
            bpmTaskService.fillBizData(actionModel, actionCmd.getData());
            saveBizData(actionModel);
        } else if (actionModel.getBizDataMap() == null && actionModel.getBpmInstance() != null) {
            actionModel.setBizDataMap(bpmBusDataService.getBizDataMap(actionModel.getBpmInstance().getId()));
        }
        if (StrUtil.isNotEmpty(actionCmd.getPresetDestination())) {
            // A preset destination replaces any computed destination with an immutable one-element
            // list.
            actionModel.setDestination(Collections.singletonList(actionCmd.getPresetDestination()));
        }
        BpmForm bpmForm = getActionForm(actionModel);
        if (bpmForm != null && FormType.URL.equalsWithValue(bpmForm.getType())) {
            // URL 表单处理器从动作上下文读取当前命令
            ActionContext.setActionModel(actionCmd);
            try {
                bpmUrlFormHandler.doHandle(bpmForm, actionCmd);
            } finally {
                // The temporary push is popped in finally, so the depth that execute reads
                // afterwards does not count it.
                ActionContext.popActionModel();
            }
        }
        // This runs after saveBizData, so a bizId sent with the command overrides one taken from
        // the first saved record.
        if (StrUtil.isNotEmpty(actionCmd.getBizId()) && actionModel.getBpmInstance() != null) {
            actionModel.getBpmInstance().setBizId(actionCmd.getBizId());
        }
    }

    /**
     * 保存动作提交的业务数据，并记录实例与业务数据的关联
     */
    private void saveBizData(ActionModel actionModel) {
        // Expects the model to have an instance; the relations are read once and then matched by
        // business object code.
        BpmInstance instance = actionModel.getBpmInstance();
        List<BpmBizRelation> relations = bpmBizRelationManager.getByInstanceId(instance.getId());
        for (IBizData bizData : actionModel.getBizDataMap().values()) {
            // At most one relation is used per object code, and the first match wins.
            BpmBizRelation relation = relations.stream().filter(o -> o.getBizObjectCode().equals(bizData.getBoCode())).findFirst().orElse(null);
            // A record without its own bizId takes the id already linked to this instance for its
            // object code.
            if (relation != null && StrUtil.isEmpty(bizData.getBizId())) {
                bizData.setBizId(relation.getBizId());
            }
            String bizId = bizDataService.saveData(bizData);
            // A relation is created only when none existed for this object code on the instance.
            if (relation == null) {
                relation = new BpmBizRelation();
                relation.setBizId(bizId);
                relation.setBizObjectCode(bizData.getBoCode());
                relation.setInstId(instance.getId());
                relation.setDefId(instance.getDefId());
                bpmBizRelationManager.create(relation);
            }
            // Only the first saved record sets the instance's bizId; later records in the map
            // leave it unchanged.
            if (StrUtil.isEmpty(instance.getBizId())) {
                instance.setBizId(bizId);
            }
        }
    }

    /**
     * 动作所在节点的表单，节点未配置时为流程默认表单
     */
    private BpmForm getActionForm(ActionModel actionModel) {
        // Without a definition there is no form, so URL form handling is skipped.
        if (actionModel.getBpmProcessDef() == null) {
            return null;
        }
        // Task models use their task's node, and any other model uses the start event.
        BpmNodeDef nodeDef = actionModel instanceof TaskActionModel ? ((TaskActionModel) actionModel).getNodeDef() : actionModel.getBpmProcessDef().getStartEvent();
        BpmForm nodeForm = nodeDef == null ? null : nodeDef.getNodeForm();
        // A node form that is missing or empty falls back to the definition's default form, which
        // may itself be null.
        return nodeForm == null || nodeForm.isFormEmpty() ? actionModel.getBpmProcessDef().getDefaultForm() : nodeForm;
    }

    /**
     * Must not return null, because prepareActionDatas dereferences the model right away.
     */
    protected abstract T prepareActionModel(ActionCmd<T> actionCmd);

    protected abstract void doActionBefore(ActionCmd<T> actionCmd);

    protected abstract void doAction(ActionCmd<T> actionCmd);

    protected abstract void doActionAfter(ActionCmd<T> actionCmd);

    /**
     * execute calls this hook rather than doActionAfter, so a subclass can wrap the after step by
     * overriding it.
     */
    protected void toDoActionAfter(ActionCmd<T> actionCmd) {
        doActionAfter(actionCmd);
    }
}
