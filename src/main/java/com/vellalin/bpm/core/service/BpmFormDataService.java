/*
 * Builds the view model a client needs to render a process form: definition identity, node
 * settings, whether an ensure-candidate plugin exists, the action buttons, and either inner form
 * data or a resolved form URL. The public entry points load a definition, instance, task or
 * opinion and check who may see it. They then hand over to buildDefFormData, for the start form
 * before any instance exists, or to buildFormData, for an existing instance in editable or
 * read-only mode. Both builders pick a form with the same fallback chain. For inner forms they
 * load business data under a flow-level or node-level permission key, then let
 * runBeforeShowScripts rewrite that data with Groovy before it is returned.
 */
package com.vellalin.bpm.core.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.exceptions.BusinessMessage;
import com.vellalin.base.common.script.variables.UserGroovyVariable;
import com.vellalin.base.common.utils.BeanCopierUtils;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.biz.api.constant.BizPermissionType;
import com.vellalin.biz.api.form.IBizFormDataVO;
import com.vellalin.biz.api.form.IBizFormService;
import com.vellalin.biz.api.object.IBizObject;
import com.vellalin.biz.api.object.IBizObjectService;
import com.vellalin.biz.api.persistence.IBizData;
import com.vellalin.biz.api.persistence.IBizDataService;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.FormType;
import com.vellalin.bpm.core.dto.HandleButtonDTO;
import com.vellalin.bpm.core.entity.BpmBizRelation;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.manager.BpmBizRelationManager;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmProcessDefManager;
import com.vellalin.bpm.core.manager.BpmTaskManager;
import com.vellalin.bpm.core.manager.BpmTaskOpinionManager;
import com.vellalin.bpm.core.vo.BpmFormDataVO;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.form.BpmUrlFormHandler;
import com.vellalin.bpm.engine.model.repostory.BpmButton;
import com.vellalin.bpm.engine.model.repostory.BpmForm;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeDef;
import com.vellalin.bpm.engine.model.repostory.node.BpmNodeInit;
import com.vellalin.groovy.script.api.IGroovyScriptEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程表单
 *
 */
@Service
public class BpmFormDataService {
    private final Logger log = LoggerFactory.getLogger(getClass());
    @Autowired
    private BpmDefinitionManager bpmDefinitionManager;
    @Autowired
    private BpmProcessDefManager bpmProcessDefManager;
    @Autowired
    private BpmButtonService buttonService;
    /**
     * Used only to test whether the definition has an ensure-candidate plugin; the plugin itself
     * is never read here.
     */
    @Autowired
    private BpmProcessSupportService candidateService;
    @Autowired
    private IBizFormService bizFormService;
    @Autowired
    private BpmInstanceManager bpmInstanceManager;
    @Autowired
    private BpmBizRelationManager bpmBizRelationManager;
    @Autowired
    private BpmTaskManager bpmTaskManager;
    @Autowired
    private BpmTaskOpinionManager bpmTaskOpinionManager;
    @Autowired
    private IBizObjectService bizObjectService;
    /**
     * Runs the node "before show" scripts in runBeforeShowScripts.
     */
    @Autowired
    private IGroovyScriptEngine groovyScriptEngine;
    /**
     * Fills variables into URL-type forms; it receives the instance, or null on the start form.
     */
    @Autowired
    private BpmUrlFormHandler bpmUrlFormHandler;
    /**
     * Used only by copyFormData, to clone existing business data.
     */
    @Autowired
    protected IBizDataService bizDataService;

    /**
     * 获取定义上的startEvent表单数据
     *
     * @param defKey 流程Key 非定义ID
     * @return
     */
    public BpmFormDataVO getDefFormData(String defKey, boolean isMobile, String bizId) {
        // Looks up by definition key, not ID; the Hutool Assert with a supplier throws the
        // supplied BusinessMessage when the definition is missing.
        BpmDefinition bpmDef = bpmDefinitionManager.getByKey(defKey);
        Assert.notNull(bpmDef, () -> new BusinessMessage(BpmStatusCode.DEF_LOST.formatDefaultMessage(defKey)));

        BpmProcessDef processDef = bpmProcessDefManager.getProcessDef(bpmDef.getId());
        // A start form is always built for the start event node, and no instance or task exists
        // yet.
        return buildDefFormData(processDef, processDef.getStartEvent().getNodeKey(), bizId, isMobile);
    }


    /**
     * Builds the editable start form: buttons are never read-only, and there is no task or
     * instance to pass to the button builder, scripts or URL resolver.
     */
    private BpmFormDataVO buildDefFormData(BpmProcessDef processDef, String nodeKey, String bizId, boolean isMobile) {
        BpmFormDataVO vo = new BpmFormDataVO();

        BpmDefinition definition = processDef.getBpmDefinition();
        BpmNodeDef node = processDef.getBpmNodeDef(nodeKey);
        vo.setDefName(definition.getName());
        vo.setDefKey(definition.getKey());
        vo.setDefId(definition.getId());
        //节点设置
        vo.setBpmNodeConfig(node.getComputedBpmProperties());

        // True whenever the definition has an ensure-candidate plugin configured, whatever the
        // current node is.
        vo.setEnsureCandidate(candidateService.getEnsureCandidatePlugin(processDef) != null);

        List<BpmButton> bpmBtnList = node.getButtonList();
        HandleButtonDTO handleButtonDTO = new HandleButtonDTO(processDef, false);
        handleButtonDTO.setBpmNodeDef(node);
        handleButtonDTO.setReadOnly(false);
        // The node's own button list is filtered or decorated by buttonService using the DTO's
        // definition, node and read-only flag.
        vo.setButtonList(buttonService.buildButtonList(bpmBtnList, handleButtonDTO));


        BpmForm bpmForm = node.getNodeForm();

        // Fallback order: the node's own form if it has content for the requested device (mobile
        // or PC), otherwise the definition's default form.
        if (bpmForm == null || bpmForm.isFormEmpty(isMobile)) {
            bpmForm = processDef.getDefaultForm();
        }

        // Neither form has content for this device, so the error names the definition and the node
        // rather than returning an empty view.
        if (bpmForm == null || bpmForm.isFormEmpty(isMobile)) {
            throw new BusinessException(BpmStatusCode.FLOW_FORM_LOSE.formatDefaultMessage(processDef.getBpmDefinition().getName(), node.getName()));
        }

        // Later steps work on the transformBean result, so the URL rewrite below is set on that
        // object and not on the variable read from the definition.
        bpmForm = BeanCopierUtils.transformBean(bpmForm, BpmForm.class);

        vo.setBpmForm(bpmForm);

        if (FormType.INNER.equalsWithValue(bpmForm.getType())) {
            BizPermissionType permissionType = null;
            String permissionValue = null;
            // The permission scope depends on the node's own form rather than on the form chosen
            // above. For example, with key "leave" and node "start1", a node that has a form gives
            // FLOW_NODE with "leave-start1-default"; otherwise the result is FLOW with
            // "leave-default".
            if (ObjectUtil.isNotNull(node.getNodeForm()) && !node.getNodeForm().isFormEmpty()) {
                permissionType = BizPermissionType.FLOW_NODE;
                permissionValue = definition.getKey() + "-" + nodeKey + "-default";
            } else {
                permissionType = BizPermissionType.FLOW;
                permissionValue = definition.getKey() + "-default";
            }

            // Loads data by the mobile or PC form code to match the device; bizId is passed
            // through unchanged and may be null, and the form is requested as editable.
            IBizFormDataVO innerVo = bizFormService.getData(isMobile ? bpmForm.getMbCode() : bpmForm.getPcCode(), bizId, false, permissionType, permissionValue);

            // There is no task or instance yet, so scripts receive null for both, and the start
            // user falls back to the current user.
            runBeforeShowScripts(innerVo, processDef, node, nodeKey, bpmForm, permissionType, permissionValue, null, null);

            vo.setInnerFormData(innerVo);

        } else {
            // Only the URL for the requested device is resolved; the other one is left as
            // configured.
            if (isMobile) {
                bpmForm.setMbUrl(bpmUrlFormHandler.resolveUrlVariables(bpmForm.getMbUrl(), processDef.getBpmDefinition(), null));
            } else {
                bpmForm.setPcUrl(bpmUrlFormHandler.resolveUrlVariables(bpmForm.getPcUrl(), processDef.getBpmDefinition(), null));
            }
        }
        return vo;
    }


    /**
     * 通过流程实例获取表单数据
     *
     * @param instId 流程实例ID
     * @return
     */
    public BpmFormDataVO getInstFormData(String instId, boolean isMobile) {
        BpmInstance instance = bpmInstanceManager.getById(instId);
        Assert.notNull(instance, () -> new BusinessMessage(BpmStatusCode.INST_LOST.formatDefaultMessage(instId)));

        //判断是否有草稿流程的权限
        if (!UserContextUtils.isSuperAdmin() && !UserContextUtils.getUserId().equals(instance.getCreateBy())) {
            throw new BusinessMessage(BpmStatusCode.NO_PERMISSION.formatDefaultMessage("当前草稿流程"));
        }

        BpmDefinition bpmDefinition = bpmDefinitionManager.getById(instance.getDefId());
        BpmProcessDef processDef = bpmProcessDefManager.getProcessDef(bpmDefinition.getId());

        // Opens the instance at its start node in editable mode; buildInstFormData loads the
        // instance again by ID.
        return buildInstFormData(instId, processDef.getStartEvent().getNodeKey(), isMobile, false);
    }


    /**
     * 获取任务表单数据
     *
     * @param taskId 任务ID
     * @return
     */
    public BpmFormDataVO getTaskFormData(String taskId, boolean isMobile) {

        BpmTask task = bpmTaskManager.getById(taskId);
        Assert.notNull(task, () -> new BusinessException(BpmStatusCode.BPM_FORM_DATA.formatHutoolMessage("任务ID【{}】不存在", taskId)));
        // Runs the task manager's permission check before any instance or form data is loaded.
        bpmTaskManager.checkUserPermission(task);
        BpmInstance instance = bpmInstanceManager.getById(task.getInstId());

        BpmDefinition bpmDefinition = bpmDefinitionManager.getById(instance.getDefId());
        BpmProcessDef processDef = bpmProcessDefManager.getProcessDef(bpmDefinition.getId());

        // Editable form for the task's own node; the real task is passed so that buttons and
        // scripts can use it.
        return buildFormData(processDef, task.getNodeKey(), instance, task, isMobile, false);
    }


    /**
     * 获取审批意见表单数据
     *
     * @param opId
     * @return
     */
    public BpmFormDataVO getOpinionFormData(String opId, boolean isMobile) {
        BpmTaskOpinion opinion = bpmTaskOpinionManager.getById(opId);
        Assert.notNull(opinion, () -> new BusinessMessage(BpmStatusCode.OPINION_LOST.formatDefaultMessage(opId)));
        // Only the approver who recorded the opinion, or a super administrator, may view it.
        if (!UserContextUtils.isSuperAdmin() && !UserContextUtils.getUserId().equals(opinion.getApprover())) {
            throw new BusinessMessage(BpmStatusCode.NO_PERMISSION.formatDefaultMessage("查看该审批意见"));
        }
        // This BpmTask is built in memory only to carry the opinion's node key and instance ID; it
        // has no other fields set.
        BpmTask task = new BpmTask();
        task.setNodeKey(opinion.getTaskDefKey());
        task.setInstId(opinion.getInstId());

        BpmInstance instance = bpmInstanceManager.getById(task.getInstId());
        BpmDefinition bpmDefinition = bpmDefinitionManager.getById(instance.getDefId());
        BpmProcessDef processDef = bpmProcessDefManager.getProcessDef(bpmDefinition.getId());
        // The read-only flag makes buildFormData use the definition's instance buttons and prefer
        // the instance form.
        return buildFormData(processDef, task.getNodeKey(), instance, task, isMobile, true);
    }

    /**
     * 根据实例和节点id获取节点表单数据
     *
     * @param nodeKey 当为空时，获取开始事件
     * @return
     */
    public BpmFormDataVO getNodeFormData(String instId, String nodeKey, boolean isMobile) {
        // Always read-only; an empty nodeKey is replaced with the start event inside
        // buildInstFormData.
        return buildInstFormData(instId, nodeKey, isMobile, true);
    }

    /**
     * 根据业务数据和节点id获取节点表单数据
     *
     * @param nodeKey 当为空时，获取开始事件
     * @return
     */
    public BpmFormDataVO getBizFormData(String bizId, String nodeKey, boolean isMobile) {
        // Finds the instance bound to the business ID and then takes the same read-only path as
        // getNodeFormData.
        BpmInstance instance = bpmInstanceManager.getByBizId(bizId);
        Assert.notNull(instance, () -> new BusinessMessage(BpmStatusCode.INST_LOST.formatDefaultMessage(bizId)));
        return buildInstFormData(instance.getId(), nodeKey, isMobile, true);
    }

    /**
     * 根据实例和节点id获取节点表单数据
     *
     * @param nodeKey 当为空时，获取开始事件
     * @return
     */
    private BpmFormDataVO buildInstFormData(String instId, String nodeKey, boolean isMobile, boolean isReadOnly) {
        BpmInstance instance = bpmInstanceManager.getById(instId);
        Assert.notNull(instance, () -> new BusinessMessage(BpmStatusCode.INST_LOST.formatDefaultMessage(instId)));
        BpmDefinition bpmDefinition = bpmDefinitionManager.getById(instance.getDefId());
        BpmProcessDef processDef = bpmProcessDefManager.getProcessDef(bpmDefinition.getId());
        // An empty nodeKey (null or "") falls back to the start event node, so buildFormData
        // always receives a node here.
        if (StrUtil.isEmpty(nodeKey)) {
            nodeKey = processDef.getStartEvent().getNodeKey();
        }
        // No task is passed: instance and node views have no task context for the buttons or
        // scripts.
        return buildFormData(processDef, nodeKey, instance, null, isMobile, isReadOnly);
    }


    /**
     * Builds the form view for an existing instance. task is null for instance and node views, and
     * is a transient object for opinion views. isReadOnly switches both the button source and the
     * form fallback.
     */
    private BpmFormDataVO buildFormData(BpmProcessDef processDef, String nodeKey, BpmInstance instance, BpmTask task, boolean isMobile, boolean isReadOnly) {
        BpmFormDataVO vo = new BpmFormDataVO();

        BpmDefinition definition = processDef.getBpmDefinition();
        vo.setDefName(definition.getName());
        vo.setDefKey(definition.getKey());
        vo.setDefId(definition.getId());

        vo.setBpmInstance(instance);
        vo.setBpmTask(task);

        BpmNodeDef node = null;
        // With an empty nodeKey no node is resolved, so no node settings, node buttons or node
        // form are used.
        if (StrUtil.isNotEmpty(nodeKey)) {
            node = processDef.getBpmNodeDef(nodeKey);
            //节点设置
            vo.setBpmNodeConfig(node.getComputedBpmProperties());
        }


        vo.setEnsureCandidate(candidateService.getEnsureCandidatePlugin(processDef) != null);

        List<BpmButton> bpmBtnList = new ArrayList<>();

        // Read-only views use the definition-level instance buttons. Editable views use the node's
        // buttons, and with no node the list stays empty.
        if (isReadOnly) {
            bpmBtnList = processDef.getInstanceBtnList();
        } else if (node != null) {
            bpmBtnList = node.getButtonList();
        }

        HandleButtonDTO handleButtonDTO = new HandleButtonDTO(processDef, false);
        handleButtonDTO.setBpmTask(task);
        handleButtonDTO.setBpmInstance(instance);
        handleButtonDTO.setBpmNodeDef(node);
        handleButtonDTO.setReadOnly(isReadOnly);

        vo.setButtonList(buttonService.buildButtonList(bpmBtnList, handleButtonDTO));


        BpmForm bpmForm = null;
        if (node != null) {
            bpmForm = node.getNodeForm();
        }


        // When the node form has no content for the device, read-only views prefer the instance
        // form if it has content, and everything else falls back to the default form.
        if (bpmForm == null || bpmForm.isFormEmpty(isMobile)) {
            //只读走流程实例表单
            if (isReadOnly && processDef.getInstForm() != null && !processDef.getInstForm().isFormEmpty(isMobile)) {
                bpmForm = processDef.getInstForm();
            } else {
                bpmForm = processDef.getDefaultForm();
            }

        }

        // Raised when the chosen fallback also has no content for the device.
        if (bpmForm == null || bpmForm.isFormEmpty(isMobile)) {
            throw new BusinessException(BpmStatusCode.FLOW_FORM_LOSE.formatDefaultMessage(processDef.getBpmDefinition().getName(), node.getName()));
        }


        bpmForm = BeanCopierUtils.transformBean(bpmForm, BpmForm.class);
        vo.setBpmForm(bpmForm);


        if (FormType.INNER.equalsWithValue(bpmForm.getType())) {
            String dataId = null;

            // Finds the instance's business relation whose bizObjectCode equals the form's bo
            // code. Without an instance or a matching relation, dataId stays null.
            if (instance != null) {
                BpmBizRelation bpmBizRelation = CollUtil.findOneByField(bpmBizRelationManager.getByInstanceId(instance.getId()), "bizObjectCode", bpmForm.getBoCode());
                if (bpmBizRelation != null) {
                    dataId = bpmBizRelation.getBizId();
                }
            }

            BizPermissionType permissionType = null;
            String permissionValue = null;
            // Same FLOW_NODE or FLOW rule as the start form, with an extra null guard because node
            // can be absent here.
            if (node != null && ObjectUtil.isNotNull(node.getNodeForm()) && !node.getNodeForm().isFormEmpty()) {
                permissionType = BizPermissionType.FLOW_NODE;
                permissionValue = definition.getKey() + "-" + nodeKey + "-default";
            } else {
                permissionType = BizPermissionType.FLOW;
                permissionValue = definition.getKey() + "-default";
            }

            // The read-only flag is forwarded, so the business form service receives the same mode
            // as the buttons.
            IBizFormDataVO innerVo = bizFormService.getData(isMobile ? bpmForm.getMbCode() : bpmForm.getPcCode(), dataId, isReadOnly, permissionType, permissionValue);

            runBeforeShowScripts(innerVo, processDef, node, nodeKey, bpmForm, permissionType, permissionValue, task, instance);
            vo.setInnerFormData(innerVo);
        } else {
            if (isMobile) {
                // The instance is passed so that the URL resolver can fill in instance-specific
                // variables.
                bpmForm.setMbUrl(bpmUrlFormHandler.resolveUrlVariables(bpmForm.getMbUrl(), processDef.getBpmDefinition(), instance));
            } else {
                bpmForm.setPcUrl(bpmUrlFormHandler.resolveUrlVariables(bpmForm.getPcUrl(), processDef.getBpmDefinition(), instance));
            }
        }
        return vo;
    }

    /**
     * Runs every non-empty "before show" script configured for nodeKey, in list order, against one
     * shared parameter map. Changes a script makes to the business data are seen by later scripts.
     * It returns without touching innerVo when there is no node or no such script.
     */
    private void runBeforeShowScripts(IBizFormDataVO innerVo, BpmProcessDef processDef, BpmNodeDef node, String nodeKey, BpmForm bpmForm, BizPermissionType permissionType, String permissionValue, BpmTask task, BpmInstance instance) {
        if (node == null) {
            return;
        }
        List<BpmNodeInit> inits = CollUtil.filter(processDef.getNodeInitList(nodeKey), n -> StrUtil.isNotEmpty(n.getBeforeShow()));
        if (CollUtil.isEmpty(inits)) {
            return;
        }
        // 获取BizObject
        Map<String, Object> boData = (Map<String, Object>) innerVo.getData().get(bpmForm.getBoCode());
        IBizObject bo =bizObjectService.getFillObject(bpmForm.getBoCode());
        IBizData bizData = bizFormService.fromBoData(boData,bo.getRel(), permissionType, permissionValue);
        // 准备运行脚本的参数
        Map<String, Object> param = new HashMap<>();
        // Scripts see the business data under the bo code as the variable name, next to task and
        // instance, either of which may be null.
        param.put(bpmForm.getBoCode(), bizData);
        param.put("task", task);
        param.put("instance", instance);
        param.put(ActionModel.VAR_CURRENTUSER, new UserGroovyVariable(UserContextUtils.getUser().orElse(null)));
        // The start user is the instance creator and creator org; on a start form with no
        // instance, the current user stands in.
        if(instance!=null){
            param.put(ActionModel.VAR_STARTUSER, new UserGroovyVariable(instance.getCreateBy(),instance.getCreateOrgId()));
        }else {
            param.put(ActionModel.VAR_STARTUSER, param.get(ActionModel.VAR_CURRENTUSER));
        }
        inits.forEach(init -> {
            // 执行展示前脚本
            log.debug("执行流程【{}（{}）】节点【{}（{}）】“展示前脚本”脚本：{}", processDef.getBpmDefinition().getName(), processDef.getBpmDefinition().getKey(), node.getName(), nodeKey, init.getBeforeShow());
            // Any script exception stops the remaining scripts and is rethrown as a
            // BusinessException naming the node, with the original as its cause.
            try {
                groovyScriptEngine.evaluate(init.getBeforeShow(), param);
            } catch (Exception e) {
                throw new BusinessException(BpmStatusCode.BPM_NODE_INIT.formatHutoolMessage("节点【{}（{}）】“展示前脚本”执行异常：{}", node.getName(), nodeKey, e.getMessage()), e);
            }
        });
        // The modified business data replaces the bo entry only after every script has finished
        // without error.
        innerVo.getData().put(bpmForm.getBoCode(), bizFormService.toFormData(bizData));
    }

    /**
     * 获取复制的数据
     *
     * @param instId
     * @param boCode
     * @return
     */
    public Map<String, Object> copyFormData(String instId, String boCode) {
        // Clones an instance's business data for reuse as new form data. Only the instance creator
        // may do this, with no super administrator exception, and the instance must have a
        // business relation for boCode.
        BpmInstance bpmInstance = bpmInstanceManager.getById(instId);
        Assert.notNull(bpmInstance, () -> new BusinessMessage(BpmStatusCode.INST_LOST));
        Assert.isTrue(UserContextUtils.getUserId().equals(bpmInstance.getCreateBy()), () -> new BusinessMessage(BpmStatusCode.NO_PERMISSION.formatDefaultMessage("复制流程数据")));

        BpmBizRelation bpmBizRelation = CollUtil.findOneByField(bpmBizRelationManager.getByInstanceId(instId), "bizObjectCode", boCode);
        Assert.notNull(bpmBizRelation, () -> new BusinessMessage(BpmStatusCode.FLOW_BUS_DATA_LOSE));

        // Clones by the relation's object code and business ID, then converts the clone to the
        // form-data map that the client edits.
        IBizData bizData = bizDataService.cloneData(bpmBizRelation.getBizObjectCode(), bpmBizRelation.getBizId());
        return bizFormService.toFormData(bizData);
    }

}
